package com.sybase.odata.producer.database;

import java.sql.Types;

/**
 * Column data types known to the producer. SQL_TYPE is the java.sql.Types code used to bind a
 * null value of the type; the Java class of a non-null value is fixed by JDBCSource.
 */
public enum DBType
{
  BIT(Types.BIT),
  BOOLEAN(Types.BOOLEAN),
  TINY_INT(Types.TINYINT),
  SMALL_INT(Types.SMALLINT),
  INTEGER(Types.INTEGER),
  UNSIGNED_SMALL_INT(Types.INTEGER),
  BIGINT(Types.BIGINT),
  UNSIGNED_INT(Types.BIGINT),
  ROWID(Types.BIGINT),
  NUMERIC(Types.NUMERIC),
  DECIMAL(Types.DECIMAL),
  UNSIGNED_BIGINT(Types.NUMERIC),
  FLOAT(Types.REAL),
  DOUBLE(Types.DOUBLE),
  CHAR(Types.CHAR),
  FIXCHAR(Types.CHAR),
  VARCHAR(Types.VARCHAR),
  LONG_VARCHAR(Types.LONGVARCHAR),
  NCHAR(Types.NCHAR),
  NFIXCHAR(Types.NCHAR),
  NVARCHAR(Types.NVARCHAR),
  LONG_NVARCHAR(Types.LONGNVARCHAR),
  BINARY(Types.BINARY),
  VARBINARY(Types.VARBINARY),
  LONG_BINARY(Types.LONGVARBINARY),
  VARBIT(Types.VARCHAR),
  LONG_VARBIT(Types.LONGVARCHAR),
  UUID(Types.VARCHAR),
  XML(Types.SQLXML),
  ST_GEOMETRY(Types.LONGVARCHAR),
  TIMESTAMP_ZONE(Types.VARCHAR),
  TIME(Types.TIME),
  DATE(Types.DATE),
  TIMESTAMP(Types.TIMESTAMP),
  DATETIME(Types.TIMESTAMP),
  NULL(Types.NULL);

  /**
   * The java.sql.Types code of this type.
   */
  public final int SQL_TYPE;

  private DBType(int sqlType)
  {
    SQL_TYPE = sqlType;
  }
}

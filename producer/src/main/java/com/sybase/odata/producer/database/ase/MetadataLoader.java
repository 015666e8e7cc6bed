/*
 * Reads the tables, columns, primary keys, unique constraints and foreign keys that the current
 * user can see in an ASE database from its system catalogs, and assembles them into a Metadata
 * object through a MetadataBuilder. loadMetadata runs four queries in a fixed order. The base
 * query creates one TableMetadataBuilder per owner and table and adds its columns. The three later
 * steps find those tables again by owner and name and skip rows whose table was never created.
 * Numeric catalog type codes are turned into DBType values by a switch, Unicode column lengths are
 * converted from bytes to characters, and getInstance hands out one shared instance.
 */
package com.sybase.odata.producer.database.ase;

import com.sybase.odata.producer.database.ColumnMetadata;
import com.sybase.odata.producer.database.ColumnMetadata.ColumnMetadataBuilder;
import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.ForeignKeyMetadata;
import com.sybase.odata.producer.database.ForeignKeyMetadata.ForeignKeyMetadataBuilder;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.Metadata.MetadataBuilder;
import com.sybase.odata.producer.database.TableMetadata;
import com.sybase.odata.producer.database.TableMetadata.TableMetadataBuilder;
import com.sybase.odata.producer.database.UniqueConstraint;
import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;

public class MetadataLoader implements IMetadataLoader {

  /**
   * Values of syscolumns.type: ASEDataTypeToDBType switches on them, and the string lists near the
   * end of the class splice some of them into the IN clauses of the base query.
   */
  private static final int IMAGE = 34;
  private static final int TEXT = 35;
  private static final int VARBINARY = 37;
  private static final int VARIABLE_INTEGER = 38;
  private static final int VARCHAR = 39;
  private static final int BINARY = 45;
  private static final int CHAR = 47;
  private static final int TINYINT = 48;
  private static final int DATE = 49;
  private static final int BIT = 50;
  private static final int TIME = 51;
  private static final int SMALLINT = 52;
  private static final int DECIMAL = 55;
  private static final int INTEGER = 56;
  private static final int SMALLDATETIME = 58;
  private static final int REAL = 59;
  private static final int MONEY = 60;
  private static final int DATETIME = 61;
  private static final int DOUBLE_PRECISION = 62;
  private static final int NUMERIC = 63;
  private static final int UNSIGNED_SMALLINT = 65;
  private static final int UNSIGNED_INTEGER = 66;
  private static final int UNSIGNED_BIGINT = 67;
  private static final int VARIABLE_UNSIGNED_INTEGER = 68;
  private static final int VARIABLE_DECIMAL = 106;
  private static final int VARIABLE_NUMERIC = 108;
  private static final int VARIABLE_FLOAT = 109;
  private static final int VARIABLE_MONEY = 110;
  private static final int VARIABLE_DATETIME = 111;
  private static final int SMALLMONEY = 122;
  private static final int VARIABLE_DATE = 123;
  private static final int UNICHAR = 135;
  private static final int VARIABLE_TIME = 147;
  private static final int UNIVARCHAR = 155;
  private static final int TEXT_LOCATOR = 169;
  private static final int IMAGE_LOCATOR = 170;
  private static final int UNITEXT_LOCATOR = 171;
  private static final int UNITEXT = 174;
  private static final int VARIABLE_BIGDATETIME = 187;
  private static final int VARIABLE_BIGTIME = 188;
  private static final int BIGDATETIME = 189;
  private static final int BIGTIME = 190;
  private static final int BIGINT = 191;


  /**
   * Shared instance; volatile so that a thread reading it outside the lock in getInstance sees a
   * fully constructed object.
   */
  private static volatile MetadataLoader loader = null;

  private static final int IS_UNIQUE = 1;

  /**
   * Fills the static unicodeSet that addBaseMetadata reads for length conversion; getInstance runs
   * this at most once, so the set is filled once before any load can use it.
   */
  private MetadataLoader(){
    unicodeSet.add(UNICHAR);
    unicodeSet.add(UNITEXT);
    unicodeSet.add(UNIVARCHAR);
  }

  public static MetadataLoader getInstance() {
    // double-checked locking implementation of singleton pattern
    if (loader == null) {
      synchronized (MetadataLoader.class) {
        if (loader == null) {
          loader = new MetadataLoader();
        }
      }
    }
    return loader;
  }

  /**
   * The steps must run in this order: addBaseMetadata creates the table and column builders, the
   * key and constraint steps only attach to tables already present, and foreign keys also need the
   * columns of both tables in place. Any SQLException or UnresolvedException from a step aborts
   * the load before build is reached.
   */
  @Override
  public Metadata loadMetadata(Connection connection, Model model) throws SQLException, UnresolvedException {
    MetadataBuilder builder = new MetadataBuilder(model);
    addBaseMetadata(connection, builder);
    addPrimaryKeys(connection, builder);
    addUniqueConstraints(connection, builder);
    addForeignKeys(connection, builder);
    return builder.build();
  }

  /**
   * Adds one column builder per catalog row, carrying type, nullability, default, length, Unicode
   * and fixed-length flags, precision, scale and collation, creating each table builder on its
   * first row and recording the identity column.
   */
  private void addBaseMetadata(Connection connection, MetadataBuilder builder)
          throws SQLException, UnresolvedException {
    PreparedStatement prep = null;
    ResultSet resultSet = null;

    String tableOwner, tableName, columnName, defaultValue, collation;
    tableOwner = tableName = columnName = defaultValue = collation = null;
    Integer columnDataType = 0;
    Long columnMaxLength = null;
    boolean isUnicodeString, isFixedLength, isNullable;
    isUnicodeString = isFixedLength = isNullable = false;
    Integer precision = null;
    Integer scale = null;
    boolean hasKeyword = true;

    int status = 0;

    if (hasKeyword) {
      try {
        // Lists each column of 'U', 'V' and 'RS' objects except sysquerymetrics that the current
        // user may see. A column passes if a sysprotects row with action 193 or 134 and
        // protecttype below 2 covers it for this user; or, when no user-level row with those
        // actions exists at all, such a row covers it for the user's group or uid 0; or the user
        // owns the table or has sso_role or sa_role. A row covers a column when its columns bitmap
        // is null, is 0x01, or has the column's bit: for colid 10, byte 10/8 + 1 = 2 masked with
        // 2^(10 % 8) = 4.
        final String GET_BASE_METADATA_SQL =
                "SELECT  tables.table_owner AS TABLE_OWNER,  tables.table_name AS TABLE_NAME,  syscolumns.name AS COLUMN_NAME,  syscolumns.type AS COLUMN_DATA_TYPE,  dbo.sp_drv_getcomment(syscolumns.cdefault) AS COLUMN_DEFAULT,  COLUMN_MAX_LENGTH =   CASE    WHEN syscolumns.type IN (" + LOB_TYPES + ") THEN 2147483647    ELSE syscolumns.length   END,  COLUMN_IS_UNICODE =   CASE    WHEN syscolumns.type IN (" + UNICODE_TYPES + ") THEN CONVERT(BIT, 1)    ELSE CONVERT(BIT, 0)   END,  COLUMN_IS_FIXEDLENGTH =   CASE    WHEN syscolumns.type IN (" + FIXED_TYPES + ") THEN CONVERT(BIT, 0)    ELSE CONVERT(BIT, 1)   END,  COLUMN_IS_NULLABLE =   CASE    WHEN (syscolumns.status & 8) = 8 THEN CONVERT(BIT, 1)    ELSE CONVERT(BIT, 0)   END,  syscolumns.prec AS COLUMN_PRECISION,  syscolumns.scale AS COLUMN_SCALE,  COLUMN_COLLATION = (SELECT charsets.name FROM  " +
                        "(SELECT value FROM master.dbo.sysconfigures WHERE config = " + 131 + ") AS configures  LEFT JOIN master..syscharsets AS charsets ON configures.value = charsets.id),  @@unicharsize as unicharSize, syscolumns.status  FROM" +
                        "  (SELECT   USER_NAME(sysobjects.uid) as table_owner,   sysobjects.name AS table_name,   sysobjects.id AS table_id  FROM   sysobjects  WHERE   sysobjects.type IN (" + SUPPORTED_TABLE_TYPES +
                        ") AND sysobjects.name NOT IN ('sysquerymetrics')) AS tables LEFT JOIN   syscolumns  ON   tables.table_id = syscolumns.id  " +
                        "WHERE ((EXISTS (SELECT sysprotects.uid FROM sysprotects  WHERE sysprotects.id IN (syscolumns.id, 0)  " +
                        "AND  (sysprotects.columns = 0x01 OR sysprotects.columns IS NULL OR SUBSTRING(sysprotects.columns, (syscolumns.colid / 8) + 1, 1) & CONVERT(TINYINT, POWER(2, syscolumns.colid % 8)) != 0)  " +
                        "AND sysprotects.uid = USER_ID() AND sysprotects.action IN (193, 134) AND sysprotects.protecttype < 2)) OR    ((NOT EXISTS (SELECT sysprotects.uid FROM sysprotects WHERE sysprotects.id IN (syscolumns.id, 0)  " +
                        "AND (sysprotects.columns = 0x01 OR sysprotects.columns IS NULL OR SUBSTRING(sysprotects.columns, (syscolumns.colid / 8) + 1, 1) & CONVERT(TINYINT, POWER(2, syscolumns.colid % 8)) != 0)  " +
                        "AND sysprotects.uid = USER_ID() AND sysprotects.action IN (193, 134))) AND     ((EXISTS (SELECT sysprotects.uid FROM sysprotects WHERE sysprotects.id IN (syscolumns.id, 0)  " +
                        "AND (sysprotects.columns = 0x01 OR sysprotects.columns IS NULL OR SUBSTRING(sysprotects.columns, (syscolumns.colid / 8) + 1, 1) & CONVERT(TINYINT, POWER(2, syscolumns.colid % 8)) != 0)  " +
                        "AND sysprotects.uid IN ((SELECT gid FROM sysusers WHERE uid = USER_ID()), 0) AND sysprotects.action IN (193, 134) AND sysprotects.protecttype < 2))  OR   OBJECT_OWNER_ID(syscolumns.id) = USER_ID()  OR   (has_role('sso_role', 0) > 0)  OR   (has_role('sa_role', 0) > 0)))) ";

        prep = Fortify.checkedPrepareStatement(connection, GET_BASE_METADATA_SQL);

        resultSet = prep.executeQuery();

        // Each row is one column, so a table spans several rows and they may come in any order, as
        // the query has no ORDER BY.
        while(resultSet.next()) {
          /*
           * 1 = TABLE_OWNER;
           * 2 = TABLE_NAME;
           * 3 = COLUMN_NAME;
           * 4 = COLUMN_DATA_TYPE;
           * 5 = COLUMN_DEFAULT;
           * 6 = COLUMN_MAX_LENGTH;
           * 7 = COLUMN_IS_UNICODE;
           * 8 = COLUMN_IS_FIXEDLENGTH;
           * 9 = COLUMN_IS_NULLABLE;
           * 10 = COLUMN_PRECISION;
           * 11 = COLUMN_SCALE;
           * 12 = COLUMN_COLLATION;
           * 13 = unicharSize;
           * 14 = status
           */

          tableOwner = resultSet.getString(1);
          tableName = resultSet.getString(2);
          columnName = resultSet.getString(3);
          columnDataType = resultSet.getInt(4);
          defaultValue = resultSet.getString(5);
          // For image, text and unitext the query reports 2147483647 in place of
          // syscolumns.length; every other type gives the catalog length in bytes.
          columnMaxLength = resultSet.getLong(6);
          isUnicodeString = resultSet.getBoolean(7);
          // The query sets this flag to 0 for every code in FIXED_TYPES and to 1 for every other
          // code, and the value is passed on unchanged.
          isFixedLength = resultSet.getBoolean(8);
          // True when bit 8 of syscolumns.status is set.
          isNullable = resultSet.getBoolean(9);
          // getInt returns 0 for an SQL NULL, so precision and scale are never null here.
          precision = resultSet.getInt(10);
          scale = resultSet.getInt(11);
          // The same value on every row: the syscharsets name whose id matches the value of config
          // 131 in sysconfigures, or null when the LEFT JOIN finds no character set.
          collation = resultSet.getString(12);
          int unicharSize = resultSet.getInt(13);
          status = resultSet.getInt(14);

          // sp_drv_getcomment yields the default's definition text; a leading DEFAULT keyword is
          // cut off and the rest trimmed, so DEFAULT  0 becomes 0. A null result stays null, and
          // text not starting with DEFAULT is kept as it is.
          if ((defaultValue != null) && (defaultValue.startsWith("DEFAULT"))) {
            defaultValue = defaultValue.substring("DEFAULT".length());
            defaultValue = defaultValue.trim();
          }

          // syscolumns.length counts bytes, so Unicode types are divided by @@unicharsize to get
          // characters: a univarchar of length 40 with unicharsize 2 gives 20, and the 2147483647
          // reported for unitext gives 1073741823 by integer division.
          if (unicodeSet.contains(columnDataType))
            columnMaxLength = columnMaxLength / unicharSize;

          // getTable takes owner then name, while the constructor below takes name then owner; the
          // first row of a table creates its builder and later rows reuse it.
          TableMetadataBuilder tableBuilder = builder.getTable(tableOwner, tableName);

          if (tableBuilder == null) {
            tableBuilder = new TableMetadataBuilder(tableName, tableOwner);
            builder.addTable(tableBuilder);
          }

          // The DBType is chosen from the type code and the length after the Unicode division.
          tableBuilder.addColumn(new ColumnMetadataBuilder(columnName, ASEDataTypeToDBType(columnDataType, columnMaxLength),
                  isNullable, defaultValue, columnMaxLength, isUnicodeString, isFixedLength, precision, scale, collation));

          // Only a status of exactly 128 marks the identity column; a status that also carries
          // other bits, such as 8, does not match.
          if(status == 128)
            tableBuilder.setIdentityColumn(columnName);

        }
      } catch (Exception e) {
        // Rethrows unchanged; Java's precise rethrow keeps the declared SQLException and
        // UnresolvedException valid. The finally block closes the result set before its statement.
        throw e;
      }
      finally {
        if (resultSet != null) {
          resultSet.close();
        }
        if (prep != null) {
          prep.close();
        }
      }
    }
  }

  /**
   * Marks primary key columns on tables created by addBaseMetadata; this query has no permission
   * filter of its own, and rows for tables not loaded are ignored.
   */
  private void addPrimaryKeys(Connection connection, MetadataBuilder builder)
          throws SQLException, UnresolvedException {
    PreparedStatement prep = null;
    ResultSet resultSet = null;

    String tableName, owner, columnName;
    tableName = owner = columnName = null;

    try {
      // Takes indexes with indid above 0 on 'U' and 'V' objects whose status2 bit 2 and status bit
      // 2048 are both set, and expands each into one row per key position by joining
      // master.dbo.spt_values rows of type 'P' numbered from 1 up to keycnt; INDEX_COL names the
      // column at each position, so keycnt 3 yields positions 1, 2 and 3. The final join with
      // syscolumns on table id and name drops positions whose name matches no column.
      final String GET_PRIMARY_KEYS_SQL =
              "SELECT  FINAL.OWNER, FINAL.TABLE_NAME, FINAL.TABLE_ID, SYSCOLS.name, SYSCOLS.status" +
                      "  from ( SELECT  USER_NAME(full_index_records.owner_id) AS OWNER,full_index_records.table_name AS TABLE_NAME, " +
                      "full_index_records.table_id AS TABLE_ID, full_index_records.index_name AS INDEX_NAME," +
                      "INDEX_COL(full_index_records.table_name, full_index_records.index_id, column_counter.index_part_id," +
                      "full_index_records.owner_id) AS COLUMN_NAME  FROM (SELECT tables.table_id, tables.table_name, " +
                      "tables.owner_id, indexes.key_count,indexes.index_id,indexes.index_name     FROM  (SELECT id as table_id, " +
                      "name as table_name, uid as owner_id      FROM  sysobjects  WHERE          sysobjects.type IN ( 'U', 'V')) AS tables  INNER JOIN" +
                      "     (SELECT id as table_id, keycnt as key_count, indid as index_id, name as index_name     FROM  sysindexes WHERE sysindexes.indid > 0 AND" +
                      "        sysindexes.status2 & 2 = 2 AND        sysindexes.status & 2048 = 2048) AS indexes ON   indexes.table_id = tables.table_id) AS full_index_records  INNER JOIN" +
                      " (SELECT number AS index_part_id FROM  master.dbo.spt_values WHERE type = 'P' AND number > 0) AS column_counter  ON column_counter.index_part_id <= full_index_records.key_count" +
                      " ) as FINAL INNER JOIN  (SELECT status, id, name from syscolumns) as SYSCOLS ON SYSCOLS.id = FINAL.TABLE_ID AND SYSCOLS.name = FINAL.COLUMN_NAME";

      prep = Fortify.checkedPrepareStatement(connection, GET_PRIMARY_KEYS_SQL);
      resultSet = prep.executeQuery();

      // Only owner, table name and column name are read; TABLE_ID and status are selected but not
      // used here.
      while(resultSet.next()) {
        /*
         * 1 = OWNER
         * 2 = TABLE_NAME;
         * 3 = TABLE_ID;
         * 4 = COLUMN_NAME;
         * 5 = status;
         */
        tableName = resultSet.getString(2);
        owner = resultSet.getString(1);
        columnName = resultSet.getString(4);

        TableMetadataBuilder tableBuilder = builder.getTable(owner, tableName);

        // Each row adds one column to the table's key, so a multi-column key takes several rows,
        // added in the order the server returns them.
        if (tableBuilder != null)
            tableBuilder.setPrimaryKeyColumn(columnName);
      }
    } catch (Exception e) {
      throw e;
    }
    finally {
      if (resultSet != null) {
        resultSet.close();
      }
      if (prep != null) {
        prep.close();
      }
    }
  }

  /**
   * Groups index key columns into UniqueConstraint objects, one per index id within each table
   * loaded by addBaseMetadata.
   */
  private void addUniqueConstraints(Connection connection, MetadataBuilder builder)
          throws SQLException, UnresolvedException {
    PreparedStatement prep = null;
    ResultSet resultSet = null;

    long indexId = 0;
    String tableOwner, tableName, columnName;
    tableOwner = tableName = columnName = null;

    // An SQLException from this query reaches the caller of loadMetadata, as in the other three
    // steps.
    try {
      // Selects indexes with indid above 0 and status bit 2 on 'U' and 'V' objects. key_count is
      // keycnt minus one unless the table's sysstat2 bit 8192 and the index's status bit 16 are
      // both set, in which case all keycnt positions are used: keycnt 3 with neither bit yields
      // positions 1 and 2. Positions come from spt_values type 'P', and INDEX_COL names the column
      // at each. Being a LEFT JOIN, an index whose key_count is below 1 still yields one row with
      // a null position.
      final String GET_UNIQUE_CONSTRAINTS =
              "SELECT indexes.indid AS INDEX_ID,   USER_NAME(OBJECT_OWNER_ID(id)) AS TABLE_OWNER_NAME,  OBJECT_NAME(id) AS TABLE_NAME," +
                      "  INDEX_COL(OBJECT_NAME(id), indid, column_iterator.number, OBJECT_OWNER_ID(id)) AS COLUMN_NAME  FROM" +
                      "  (SELECT   sysindexes.indid,   sysindexes.name,   sysindexes.id,    key_count =    CASE      " +
                      "WHEN EXISTS(SELECT sysobjects.id FROM sysobjects WHERE sysobjects.id = sysindexes.id " +
                      "AND sysobjects.sysstat2 & 8192 = 8192) AND sysindexes.status & 16 = 16 THEN sysindexes.keycnt" +
                      "    ELSE sysindexes.keycnt - 1   END  FROM   sysindexes  WHERE" +
                      "  sysindexes.indid > 0 AND sysindexes.status & 2 = 2 AND" +
                      "  EXISTS(SELECT sysobjects.id FROM sysobjects WHERE sysobjects.id = sysindexes.id" +
                      " AND sysobjects.type IN ('U', 'V'))) as indexes  LEFT JOIN  (SELECT " +
                      "   number  FROM   master.dbo.spt_values  WHERE    type = 'P') AS column_iterator" +
                      "  ON  column_iterator.number BETWEEN 1 AND indexes.key_count ";

      prep = Fortify.checkedPrepareStatement(connection, GET_UNIQUE_CONSTRAINTS);
      resultSet = prep.executeQuery();

      while(resultSet.next()) {
        /*
         * 1 = indexId;
         * 2 = tableOwner;
         * 3 = tableName;
         * 4 = columnName
         */

        indexId = resultSet.getLong(1);
        tableOwner = resultSet.getString(2);
        tableName = resultSet.getString(3);
        columnName = resultSet.getString(4);

        TableMetadataBuilder tableBuilder = builder.getTable(tableOwner, tableName);
        if (tableBuilder != null) {
          // The constraint is looked up through the table's builder by index id, so the first row
          // of an index creates it and later rows of the same index add further columns in the
          // order they arrive.
          UniqueConstraint constraint = tableBuilder.getUniqueConstraint(indexId);
          if (constraint == null) {
            constraint = new UniqueConstraint(indexId);
            tableBuilder.addUniqueConstraint(constraint);
          }
          constraint.addColumn(columnName);
        }
      }
    }
    finally {
      if (resultSet != null) {
        resultSet.close();
      }
      if (prep != null) {
        prep.close();
      }
    }
  }

  /**
   * Builds foreign keys between tables loaded by addBaseMetadata: one ForeignKeyMetadataBuilder
   * per constraint name on the referencing table, and one column pair per result row.
   */
  private void addForeignKeys(Connection connection, MetadataBuilder builder)
          throws SQLException, UnresolvedException {

    PreparedStatement prep = null;
    ResultSet resultSet = null;

    String fromTableName, fromTableOwner, toTableName, toTableOwner, constraintName,
            fromColumnName, toColumnName;
    fromTableName = fromTableOwner = toTableName = toTableOwner = constraintName =
            fromColumnName = toColumnName = null;

    boolean isFromKeyNullable;

    try {
      // sysreferences holds up to 16 key pairs per constraint in fokey1 to fokey16 and refkey1 to
      // refkey16; the UNION of 16 selects turns them into one row per pair, taking pair N only
      // while keycnt > N - 1, so keycnt 2 gives pairs 1 and 2. Joining sysconstraints with
      // syscolumns where the referencing column's colid equals fokey adds that column's status as
      // column 13. Names are converted to VARCHAR(32), and UNION drops identical rows.
      final String GET_FOREIGN_KEYS_SQL =
              "SELECT sysconstraints.constrid AS CONSTRAINT_ID,sysconstraints.constrid AS CONSTRAINT_ID," +
                      "   user_name(object_owner_id(sysconstraints.tableid)) as fromUser," +
                      "  CONVERT(VARCHAR(32), OBJECT_NAME(sysconstraints.tableid)) AS FROM_TABLE_NAME," +
                      "  references_table.fokey AS FROM_KEY_ID," +
                      "  CONVERT(VARCHAR(32), COL_NAME(sysconstraints.tableid, references_table.fokey)) AS FROM_KEY_NAME," +
                      "  sysconstraints.tableid AS FROM_TABLE_ID," +
                      "  user_name(object_owner_id(references_table.reftabid)) as toUser," +
                      "  CONVERT(VARCHAR(32), OBJECT_NAME(references_table.reftabid)) AS TO_TABLE_NAME," +
                      "  references_table.fokey AS FROM_KEY_ID,  " +
                      " CONVERT(VARCHAR(32), COL_NAME(references_table.reftabid, references_table.refkey)) AS TO_KEY_NAME," +
                      "  object_name(sysconstraints.constrid) as FKEY_NAME," +
                      "  sysconstraints.status AS status," +
                      "  KEY_UNIQUE =   CASE   " +
                      "WHEN EXISTS(SELECT sysindexes.name FROM sysindexes WHERE sysindexes.status & 2 = 2  " +
                      "AND  (sysindexes.keycnt = 1  OR  (sysindexes.keycnt = 2  AND  NOT " +
                      "(EXISTS(SELECT sysobjects.id FROM sysobjects WHERE id = sysindexes.id AND sysobjects.sysstat2 & 8192 = 8192)" +
                      "  AND  sysindexes.status & 16 = 16)))  AND  sysindexes.id = sysconstraints.tableid  " +
                      "AND  INDEX_COL(OBJECT_NAME(sysindexes.id), sysindexes.indid, 1," +
                      "  (SELECT sysobjects.uid FROM sysobjects WHERE sysobjects.id = sysindexes.id)) = " +
                      "COL_NAME(sysconstraints.tableid, references_table.fokey)) THEN CONVERT(BIT, 1)   ELSE CONVERT(BIT, 0)  " +
                      " END   FROM  (SELECT constrid, reftabid, refkey1 AS refkey, fokey1 AS fokey FROM sysreferences " +
                      "WHERE keycnt > 0   UNION  SELECT constrid, reftabid, refkey2 AS refkey, " +
                      "fokey2 AS fokey FROM sysreferences WHERE keycnt > 1   UNION   SELECT constrid, " +
                      "reftabid, refkey3 AS refkey, fokey3 AS fokey FROM sysreferences WHERE keycnt > 2" +
                      "   UNION   SELECT constrid, reftabid, refkey4 AS refkey, fokey4 AS fokey FROM sysreferences " +
                      "WHERE keycnt > 3   UNION  SELECT constrid, reftabid, refkey5 AS refkey, " +
                      "fokey5 AS fokey FROM sysreferences WHERE keycnt > 4  UNION  SELECT constrid, " +
                      "reftabid, refkey6 AS refkey, fokey6 AS fokey FROM sysreferences WHERE keycnt " +
                      "> 5   UNION   SELECT constrid, reftabid, refkey7 AS refkey, fokey7 AS fokey " +
                      "FROM sysreferences WHERE keycnt > 6  UNION  SELECT constrid, reftabid, refkey8 " +
                      "AS refkey, fokey8 AS fokey FROM sysreferences WHERE keycnt > 7  UNION  SELECT constrid, reftabid, refkey9 AS refkey, fokey9 AS fokey FROM sysreferences WHERE keycnt > 8  " +
                      "UNION  SELECT constrid, reftabid, refkey10 AS refkey, fokey10 AS fokey FROM sysreferences WHERE keycnt > 9  UNION  SELECT constrid, reftabid, refkey11 AS refkey, fokey11 AS fokey FROM" +
                      " sysreferences WHERE keycnt > 10  UNION  SELECT constrid, reftabid, refkey12 AS refkey, fokey12 AS fokey FROM sysreferences WHERE keycnt > 11  UNION  SELECT constrid, reftabid, refkey13 AS" +
                      " refkey, fokey13 AS fokey FROM sysreferences WHERE keycnt > 12  UNION  SELECT constrid, reftabid, refkey14 AS refkey, fokey14 AS fokey FROM sysreferences WHERE keycnt > 13  UNION  " +
                      "SELECT constrid, reftabid, refkey15 AS refkey, fokey15 AS fokey FROM sysreferences WHERE keycnt > 14  UNION  SELECT constrid, reftabid, refkey16 AS refkey, fokey16 AS fokey FROM " +
                      "sysreferences WHERE keycnt > 15   ) AS references_table   INNER JOIN " +
                      "( select sysconstraints.constrid, sysconstraints.tableid, syscolumns.status, syscolumns.colid " +
                      "        from sysconstraints, syscolumns       where         sysconstraints.tableid = syscolumns.id) as sysconstraints       ON         sysconstraints.constrid = references_table.constrid AND sysconstraints.colid = references_table.fokey ";

/*
* 1 = CONSTRAINT_ID;
* 2 = CONSTRAINT_ID;
* 3 = fromUser;
* 4 = FROM_TABLE_NAME;
* 5 = FROM_KEY_ID;
* 6 = FROM_KEY_NAME;
* 7 = FROM_TABLE_ID
* 8 = toUser
* 9 = TO_TABLE_NAME;
* 10 = FROM_KEY_ID;
* 11 = TO_KEY_NAME;
* 12 = FKEY_NAME;
* 13 = status;
* 14 = KEY_UNIQUE
*/

prep = Fortify.checkedPrepareStatement(connection, GET_FOREIGN_KEYS_SQL);

resultSet = prep.executeQuery();

while(resultSet.next()) {
// Columns 1, 2, 5, 7, 10 and 14 are selected but not read here.
fromTableName = resultSet.getString(4);
fromTableOwner = resultSet.getString(3);
toTableName = resultSet.getString(9);
toTableOwner = resultSet.getString(8);
constraintName = resultSet.getString(12);
fromColumnName = resultSet.getString(6);
toColumnName = resultSet.getString(11);
// Bit 8 of the column status marks a nullable column.
isFromKeyNullable = (resultSet.getInt(13) == 8) ? true : false;

TableMetadataBuilder fromTableBuilder = builder.getTable(fromTableOwner, fromTableName);
TableMetadataBuilder toTableBuilder = builder.getTable(toTableOwner, toTableName);

// A row whose referencing or referenced table was not loaded, for example one the base query
// filtered out by permissions, is skipped.
if (fromTableBuilder == null || toTableBuilder == null) {
continue;
}

// Found by constraint name on the referencing table, so the nullability passed in comes from the
// first row of each constraint and later rows only add column pairs.
ForeignKeyMetadataBuilder fkBuilder = fromTableBuilder.getForeignKey(constraintName);

if (fkBuilder == null) {
fkBuilder = new ForeignKeyMetadataBuilder(constraintName, toTableBuilder, fromTableBuilder, isFromKeyNullable, false);
fromTableBuilder.addForeignKey(fkBuilder);
}

ColumnMetadataBuilder fromColumnBuilder = fromTableBuilder.getColumn(fromColumnName);
ColumnMetadataBuilder toColumnBuilder = toTableBuilder.getColumn(toColumnName);

// A column missing from a loaded table aborts the whole load with error 40014, naming the column,
// its owner and its table.
if (fromColumnBuilder == null) {
throw new UnresolvedException(40014, fromColumnName, fromTableOwner, fromTableName);
}

if (toColumnBuilder == null) {
throw new UnresolvedException(40014, toColumnName, toTableOwner, toTableName);
}

// Pairs are added in the order rows arrive; the query has no ORDER BY.
fkBuilder.addForeignKeyColumn(fromColumnBuilder, toColumnBuilder);
}
} catch (Exception e) {
throw e;
}
finally {
if (resultSet != null) {
resultSet.close();
}
if (prep != null) {
prep.close();
}
}

}

/**
 * Codes joined into SQL IN lists for the base query; LOB_TYPES becomes 34, 35, 174, and columns of
 * those types get a reported length of 2147483647.
 */
private static final String LOB_TYPES = IMAGE + ", " + TEXT + ", " + UNITEXT;
/**
 * Codes for which the base query sets COLUMN_IS_UNICODE; the same three codes as unicodeSet, which
 * the Java side uses for the length division.
 */
private static final String UNICODE_TYPES = UNICHAR + ", " + UNITEXT + ", " + UNIVARCHAR;
private static final String FIXED_TYPES = BINARY + ", " + CHAR + ", " + UNICHAR + ", " + TEXT + ", " + UNITEXT +
", " + VARBINARY + ", " + VARCHAR + ", " + UNIVARCHAR + ", " + IMAGE;
/**
 * sysobjects.type values kept by the base query; the key and constraint queries select only 'U'
 * and 'V', so 'RS' objects get no keys or constraints from them.
 */
private static final String SUPPORTED_TABLE_TYPES = "'U', 'V', 'RS'";


int[] unicodeTypesArray = new int[]{UNICHAR, UNITEXT, UNIVARCHAR};
private static HashSet<Integer> unicodeSet = new HashSet<Integer>();

/**
 * Maps a syscolumns.type code to a DBType, and codes not listed fall back to INTEGER.
 * Variable-length codes are resolved by byte length: VARIABLE_INTEGER with length 2 gives
 * SMALL_INT, and any length other than 1, 2 or 4 gives BIGINT. columnMaxLength must be non-null;
 * addBaseMetadata passes a boxed primitive, so it always is.
 */
private DBType ASEDataTypeToDBType(Integer columnDataType, Long columnMaxLength) {
DBType type = DBType.INTEGER;
switch (columnDataType) {
case IMAGE:
  type = DBType.VARBINARY;
  break;

case TEXT:
  type = DBType.VARCHAR;
  break;

case VARBINARY:
  type = DBType.VARBINARY;
  break;

case VARIABLE_INTEGER:

  // Byte length picks the width among 1, 2, 4 and 8, and an unexpected length falls to the widest
  // type.
  switch (columnMaxLength.intValue()) {
    case 1:
      type = DBType.TINY_INT;
      break;

    case 2:
      type = DBType.SMALL_INT;
      break;

    case 4:
      type = DBType.INTEGER;
      break;

    case 8:
      type = DBType.BIGINT;
      break;

    default:
      type = DBType.BIGINT;
      break;
  }
  break;

case VARCHAR:
  type = DBType.VARCHAR;
  break;

case BINARY:
  type = DBType.BINARY;
  break;

case CHAR:
  type = DBType.CHAR;
  break;

case TINYINT:
  type = DBType.TINY_INT;
  break;

case DATE:
  type = DBType.DATE;
  break;

case BIT:
  type = DBType.BIT;
  break;

case TIME:
  type = DBType.TIME;
  break;

case SMALLINT:
  type = DBType.SMALL_INT;
  break;

case DECIMAL:
  type = DBType.DECIMAL;
  break;

case INTEGER:
  type = DBType.INTEGER;
  break;

case SMALLDATETIME:
  type = DBType.DATETIME;
  break;

case REAL:
  type = DBType.FLOAT;
  break;

case MONEY:
  //Re-mapping Money to Decimal
  type = DBType.DECIMAL;
  break;

case DATETIME:
  type = DBType.DATETIME;
  break;

case DOUBLE_PRECISION:
  type = DBType.DOUBLE;
  break;

case NUMERIC:
  type = DBType.NUMERIC;
  break;

case UNSIGNED_SMALLINT:
  type = DBType.UNSIGNED_SMALL_INT;
  break;

case UNSIGNED_INTEGER:
  type = DBType.UNSIGNED_INT;
  break;

case UNSIGNED_BIGINT:
  type = DBType.UNSIGNED_BIGINT;
  break;

case VARIABLE_UNSIGNED_INTEGER:


  // Same length switch as VARIABLE_INTEGER, except that length 1 maps to the signed TINY_INT while
  // 2, 4, 8 and any other length map to unsigned types.
  switch (columnMaxLength.intValue()) {
    case 1:
      type = DBType.TINY_INT;
      break;

    case 2:
      type = DBType.UNSIGNED_SMALL_INT;
      break;

    case 4:
      type = DBType.UNSIGNED_INT;
      break;

    case 8:
      type = DBType.UNSIGNED_BIGINT;
      break;

    default:
      type = DBType.UNSIGNED_BIGINT;
      break;
  }
  break;

case VARIABLE_DECIMAL:

  type = DBType.DECIMAL;
  break;

case VARIABLE_NUMERIC:

  type = DBType.NUMERIC;
  break;

case VARIABLE_FLOAT:


  // Length 4 gives FLOAT; 8 and any other length give DOUBLE.
  switch (columnMaxLength.intValue()) {
    case 4:
      type = DBType.FLOAT;
      break;

    case 8:
      type = DBType.DOUBLE;
      break;

    default:
      type = DBType.DOUBLE;
      break;
  }
  break;

case VARIABLE_MONEY:


  // Every length gives DECIMAL, matching MONEY and SMALLMONEY.
  switch (columnMaxLength.intValue()) {
    case 4:
      type = DBType.DECIMAL;
      break;
    case 8:
      type = DBType.DECIMAL;
      break;
    default:
      type = DBType.DECIMAL;
      break;
  }
  break;

case VARIABLE_DATETIME:
  // Every length gives DATETIME.
  switch (columnMaxLength.intValue()) {
    case 4:
      type = DBType.DATETIME;
      break;

    case 8:
      type = DBType.DATETIME;
      break;

    default:
      type = DBType.DATETIME;
      break;
  }
  break;

case SMALLMONEY:
  type = DBType.DECIMAL;
  break;

case VARIABLE_DATE:

  // Every length gives DATE.
  switch (columnMaxLength.intValue()) {
    case 4:
      type = DBType.DATE;
      break;

    case 8:
      type = DBType.DATE;
      break;

    default:
      type = DBType.DATE;
      break;
  }
  break;

case UNICHAR:
  type = DBType.CHAR;
  break;

case VARIABLE_TIME:
  // Every length gives TIME.
  switch (columnMaxLength.intValue()) {
    case 4:
      type = DBType.TIME;
      break;

    case 8:
      type = DBType.TIME;
      break;

    default:
      type = DBType.TIME;
      break;
  }
  break;

case UNIVARCHAR:
  type = DBType.VARCHAR;
  break;

// Each locator code maps to VARCHAR, whether it locates text, image or unitext data.
case TEXT_LOCATOR:
  type = DBType.VARCHAR;
  break;

case IMAGE_LOCATOR:
  type = DBType.VARCHAR;
  break;

case UNITEXT_LOCATOR:
  type = DBType.VARCHAR;
  break;

case UNITEXT:
  type = DBType.VARCHAR;
  break;

case VARIABLE_BIGDATETIME:
  type = DBType.DATETIME;
  break;

case VARIABLE_BIGTIME:
  type = DBType.TIME;
  break;

case BIGDATETIME:
  type = DBType.DATETIME;
  break;

case BIGTIME:
  type = DBType.TIME;
  break;

case BIGINT:
  type = DBType.BIGINT;
  break;

// Unlisted codes keep the INTEGER set at the start of the method.
default:
  break;
}
return type;
}

}

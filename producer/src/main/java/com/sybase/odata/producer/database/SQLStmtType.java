package com.sybase.odata.producer.database;

/**
 * Kind of SQL statement a name or hook is used for.
 */
public enum SQLStmtType
{
  SELECT,
  INSERT,
  UPDATE,
  DELETE
}

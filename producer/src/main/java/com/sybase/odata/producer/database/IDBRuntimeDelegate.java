package com.sybase.odata.producer.database;

/**
 * Hands out the helpers of one database product.
 */
public interface IDBRuntimeDelegate
{
  public DBUtil getDBUtilInstance();

  public IMetadataLoader getMetadataLoaderInstance();

  public ISQLExceptionInterpreter getSQLExceptionInterpreterInstance();

  public IJDBCHelper getJDBCHelper();

  public DatabaseProduct getDatabaseProduct();

  /**
   * @return a new builder; a builder collects the text and parameters of one statement
   */
  public SQLQueryBuilder getSQLQueryBuilder();

  /**
   * @return the directory for exception dumps, or null if there is none
   */
  public String getExceptionDumpDirectory();
}

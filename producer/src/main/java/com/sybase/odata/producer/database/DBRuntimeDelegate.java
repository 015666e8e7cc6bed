package com.sybase.odata.producer.database;

import com.sybase.odata.producer.database.ase.ASEDBRuntimeDelegate;
import com.sybase.odata.producer.database.sqlanywhere.SADBRuntimeDelegate;
import com.sybase.odata.producer.util.ConfigException;

import java.sql.SQLException;

/**
 * Static access to the helpers of the database product chosen by loadDBRuntimeDelegate, which
 * must run before any other method is used.
 */
public final class DBRuntimeDelegate
{
  private static volatile IDBRuntimeDelegate delegate = null;
  private static volatile SQLExceptionInterpreter interpreter = null;

  private DBRuntimeDelegate()
  {
  }

  /**
   * Selects the product's delegate and starts the JDBC source with the given pool size.
   *
   * @throws ConfigException 50023 if the driver cannot be loaded
   */
  public static void loadDBRuntimeDelegate(DatabaseProduct product, int poolSize)
    throws ConfigException
  {
    IDBRuntimeDelegate d;
    if (product == DatabaseProduct.ASE)
      d = ASEDBRuntimeDelegate.getInstance();
    else
      d = SADBRuntimeDelegate.getInstance();
    interpreter = new SQLExceptionInterpreter(d.getSQLExceptionInterpreterInstance());
    delegate = d;

    try
    {
      JDBCSource.init(poolSize);
    }
    catch (SQLException | ClassNotFoundException | InstantiationException | IllegalAccessException e)
    {
      throw new ConfigException(50023, e.getMessage());
    }
  }

  public static DBUtil getDBUtilInstance()
  {
    return delegate.getDBUtilInstance();
  }

  public static DatabaseProduct getDatabaseProduct()
  {
    return delegate.getDatabaseProduct();
  }

  public static IMetadataLoader getMetadataLoaderInstance()
  {
    return delegate.getMetadataLoaderInstance();
  }

  public static IJDBCHelper getJDBCHelper()
  {
    return delegate.getJDBCHelper();
  }

  public static SQLExceptionInterpreter getSQLExceptionInterpreterInstance()
  {
    return interpreter;
  }

  public static String getExceptionDumpDirectory()
  {
    return delegate.getExceptionDumpDirectory();
  }

  /**
   * @return a new query builder of the product's dialect
   */
  public static SQLQueryBuilder getSQLQueryBuilder()
  {
    return delegate.getSQLQueryBuilder();
  }
}

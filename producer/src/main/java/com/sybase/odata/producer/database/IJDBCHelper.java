package com.sybase.odata.producer.database;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Driver-specific JDBC details of a database product.
 */
public interface IJDBCHelper
{
  /**
   * @return the class name of the JDBC driver
   */
  public String getDriverClass();

  /**
   * @param connectionString the configured connection parameters
   * @return the JDBC URL
   */
  public String buildConnectionURL(String connectionString);

  /**
   * @param connectionString the configured connection parameters
   * @param user the user to log in as
   * @param password the user's password
   * @return the JDBC URL, credentials included
   */
  public String buildConnectionURL(String connectionString, String user, String password);

  /**
   * @return the URL with its password masked, for display
   */
  public String sanitizeConnectionURL(String connectionURL);

  /**
   * @param conn an open connection to the database
   * @return the largest number of connections the pool may hold
   */
  public int getMaxConnectionPoolSize(Connection conn) throws SQLException;
}

package com.sybase.odata.producer.database.ase;

import com.sybase.odata.producer.database.IJDBCHelper;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * @see com.sybase.odata.producer.database.IJDBCHelper
 * 
 */

public class JDBCHelper implements IJDBCHelper {

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.IJDBCHelper#getDriverClass()
   */
  @Override
  public String getDriverClass() {
    return ASE_JDBC_DRIVER;
  }

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.IJDBCHelper#buildConnectionURL(java.lang.String)
   */
  @Override
  public String buildConnectionURL(String connection) {
    // The connection string is used verbatim, followed by the fixed connection properties: after
    // "&" when it has a query part, else after "?".
    return ASE_JDBC_PREFIX + connection + (connection.indexOf('?') < 0 ? "?" : "&") + ASE_CONNECTION_PARAMS;
  }

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.IJDBCHelper#buildConnectionURL(java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public String buildConnectionURL(String connection, String user, String password) {
    String userPasswordQuery = "user=" + user + "&" + "password=" + password + "&";

    StringBuilder builder = new StringBuilder(connection);

    // When there is no '?', one is appended so the credentials start a query string. For example,
    // "host:5000/db" becomes "host:5000/db?user=u&password=p&" followed by the fixed properties.
    int insertOffset = builder.indexOf("?");
    if (insertOffset < 0) {
      insertOffset = builder.length();
      builder.append("?");
    }

    // The credentials go right after '?', ahead of any existing parameters. Their trailing '&'
    // keeps those parameters separated.
    builder.insert(insertOffset + 1, userPasswordQuery);
    // separate any existing query parameters from the appended ones
    if (builder.charAt(builder.length() - 1) != '&') {
      builder.append("&");
    }
    return ASE_JDBC_PREFIX + builder.toString() + ASE_CONNECTION_PARAMS;
  }

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.IJDBCHelper#sanitizeConnectionURL(java.lang.String)
   */
  @Override
  public String sanitizeConnectionURL(String connection) {
    StringBuilder builder = new StringBuilder(connection);
    // Only the first "password=" occurrence is masked.
    int passwordOffset = builder.indexOf("password=");
    if (passwordOffset >= 0) {
      // mask the password value up to the next parameter separator
      passwordOffset += 9;
      // The value is removed up to the next '&' or the end of the string. For example,
      // "password=secret&x=1" becomes "password=****&x=1".
      while (passwordOffset < builder.length() && builder.charAt(passwordOffset) != '&') {
        builder.deleteCharAt(passwordOffset);
      }
      builder.insert(passwordOffset, "****");
      connection = builder.toString();
    }
    return connection;
  }

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.IJDBCHelper#getMaxConnectionPoolSize(java.sql.Connection)
   */
  @Override
  public int getMaxConnectionPoolSize(Connection conn) throws SQLException {
    // The same limit is returned whatever connection is passed.
    return 25;
  }

  /**
   * JDBC driver class.
   */
  static final String ASE_JDBC_DRIVER = "com.sybase.jdbc4.jdbc.SybDriver";

  /**
   * Prefix for JDBC connection URLs.
   */
  static final String ASE_JDBC_PREFIX = "jdbc:sybase:Tds:";

  /**
   * Connection properties appended to every connection URL.
   */
  static final String ASE_CONNECTION_PARAMS = "DYNAMIC_PREPARE=true" + "&HOMOGENEOUS_BATCH=false" + "&SUPPRESS_PARAM_FORMAT=FALSE" + "&SQLINITSTRING=set ansinull on set arithabort on set arithignore off set string_rtruncation on set quoted_identifier on";

  /**
   * Singleton instance.
   */
  private static volatile JDBCHelper instance = null;

  /**
   * private constructor.
   */
  private JDBCHelper() {
  }

  /**
   * Singleton getInstance().
   */
  public static JDBCHelper getInstance() {
    // Double-checked locking: the volatile field ensures other threads see a fully constructed
    // instance. The second check stops two threads that both saw null from creating two instances.
    if (instance == null) {
      synchronized (JDBCHelper.class) {
        if (instance == null) {
          instance = new JDBCHelper();
        }
      }
    }
    return instance;
  }
}

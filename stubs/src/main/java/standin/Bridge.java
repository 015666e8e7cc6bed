// Part of the stand-in for the SA and ASE JDBC drivers: shared by both, over H2 in memory.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.logging.Logger;

import org.h2.tools.RunScript;

/**
 * Shared part of the stand-in JDBC drivers of this module, which stand in for the drivers of the
 * two database products. Each database name is an H2 database in memory that lives as long as the
 * JVM: its first connection creates it as the driver's admin user and runs the driver's scripts,
 * and every connection logs in with the user and password of its URL, which H2 checks. Connections
 * and prepared statements are wrapped: statement text is rewritten on the way to H2, H2 errors come
 * back with the vendor codes of the driver stood in for, and values bound to parameters that the
 * rewritten text no longer has are dropped.
 */
public abstract class Bridge implements Driver {
  /** H2 URLs of the databases created so far. */
  private static final Set<String> CREATED = new HashSet<String>();

  private final String prefix;
  private final String createSettings;
  private final String sessionSettings;
  private final String admin;
  private final String adminPassword;

  /**
   * @param prefix the URL prefix the driver accepts
   * @param createSettings H2 URL settings for creating a database, each starting with ';'
   * @param sessionSettings H2 URL settings for every user connection, each starting with ';'
   * @param admin the admin user that creates and seeds a database
   * @param adminPassword the admin's password
   */
  protected Bridge(String prefix, String createSettings, String sessionSettings, String admin, String adminPassword) {
    this.prefix = prefix;
    this.createSettings = createSettings;
    this.sessionSettings = sessionSettings;
    this.admin = admin;
    this.adminPassword = adminPassword;
  }

  /** Registers a driver with DriverManager; called from the drivers' static blocks. */
  protected static void register(Driver driver) {
    try {
      DriverManager.registerDriver(driver);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Opens a connection for the URL text after the prefix, through {@link #open}. */
  protected abstract Connection login(String parameters, Properties info) throws SQLException;

  /** Rewrites a statement into text H2 runs. */
  protected abstract String rewrite(String sql);

  /** Returns the exception the driver stood in for would throw for an H2 exception. */
  protected abstract SQLException translate(SQLException e);

  /**
   * Opens a connection to the database of the given name, creating and seeding it with the
   * scripts on its first use. A user or password missing from the URL is taken from info.
   */
  protected Connection open(String name, URL[] scripts, String user, String password, Properties info) throws SQLException {
    String url = "jdbc:h2:mem:" + getClass().getSimpleName() + "_" + name.replaceAll("\\W", "_");
    synchronized (CREATED) {
      if (!CREATED.contains(url)) {
        try (Connection c = h2(url + ";DB_CLOSE_DELAY=-1;MODE=MSSQLServer" + createSettings, admin, adminPassword)) {
          for (URL script : scripts) {
            try (Reader in = new InputStreamReader(script.openStream(), StandardCharsets.UTF_8)) {
              RunScript.execute(c, in);
            }
          }
        } catch (IOException e) {
          throw new SQLException("Cannot read " + e.getMessage(), e);
        }
        CREATED.add(url);
      }
    }
    Connection c;
    try {
      c = h2(url + sessionSettings, user != null ? user : info.getProperty("user", ""),
          password != null ? password : info.getProperty("password", ""));
    } catch (SQLException e) {
      throw translate(e);
    }
    return (Connection) wrap(c, Connection.class);
  }

  private static Connection h2(String url, String user, String password) throws SQLException {
    Properties p = new Properties();
    p.setProperty("user", user);
    p.setProperty("password", password);
    return org.h2.Driver.load().connect(url, p);
  }

  /**
   * Wraps a connection or prepared statement: prepare* calls get rewritten text, setXxx(i, ...)
   * calls past the statement's last parameter are dropped, and SQLExceptions are translated.
   */
  private Object wrap(final Object target, Class<?> type) {
    return Proxy.newProxyInstance(Bridge.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
      String name = method.getName();
      if (target instanceof PreparedStatement && name.startsWith("set") && args != null && args.length > 1
          && args[0] instanceof Integer
          && (Integer) args[0] > ((PreparedStatement) target).getParameterMetaData().getParameterCount()) {
        return null;
      }
      if (target instanceof Connection && name.startsWith("prepare") && args[0] instanceof String) {
        args[0] = rewrite((String) args[0]);
      }
      try {
        Object result = method.invoke(target, args);
        return result instanceof PreparedStatement ? wrap(result, method.getReturnType()) : result;
      } catch (InvocationTargetException e) {
        throw e.getCause() instanceof SQLException ? translate((SQLException) e.getCause()) : e.getCause();
      }
    });
  }

  /** Returns the URL of a resource under standin/. */
  protected static URL resource(String name) {
    return Bridge.class.getResource("/standin/" + name);
  }

  /** Reads a resource under standin/ as text. */
  protected static String read(String name) {
    try (InputStream in = resource(name).openStream(); Scanner s = new Scanner(in, "UTF-8")) {
      return s.useDelimiter("\\A").next();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Returns a copy of e with the given vendor code. */
  protected static SQLException vendor(SQLException e, int code) {
    return new SQLException(e.getMessage(), e.getSQLState(), code, e);
  }

  /** Whether e is H2's report of a DECIMAL or NUMERIC overflow, which it gives as a value too long. */
  protected static boolean numeric(SQLException e) {
    return e.getMessage().contains("NUMERIC(") || e.getMessage().contains("DECIMAL(");
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    return acceptsURL(url) ? login(url.substring(prefix.length()), info) : null;
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(prefix);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}

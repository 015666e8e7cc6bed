// Stand-in for the SA JDBC driver, which can't be had: it hands the SQL to H2 in memory.
package sybase.jdbc4.sqlanywhere;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;

import standin.Bridge;

/**
 * Stand-in for the SA JDBC driver, over H2 in memory. URLs are "jdbc:sqlanywhere:" followed by
 * "key=value" parts separated by ';' (keys in any case, the first of a key wins): uid or userid
 * and pwd or password log in; dbf or databasefile names an SQL script that seeds a database of
 * its own; otherwise dbn, databasename, eng or servername must be "demo" (the default), the sample
 * of standin/sample_sa.sql with the admin DBA/sql. Every database also gets the catalog of
 * standin/sa_catalog.sql, whose functions are the static methods below.
 */
public class IDriver extends Bridge {
  static {
    register(new IDriver());
  }

  /** SA type names in CAST and the H2 types that stand in for them. */
  private static final String[][] TYPES = { { "LONG VARCHAR", "CLOB" }, { "LONG NVARCHAR", "CLOB" },
      { "LONG BINARY", "BLOB" }, { "LONG VARBIT", "VARCHAR" }, { "UNSIGNED INTEGER", "BIGINT" },
      { "UNSIGNED SMALLINT", "INTEGER" }, { "UNSIGNED BIGINT", "NUMERIC(20)" }, { "NFIXCHAR", "CHAR" },
      { "FIXCHAR", "CHAR" }, { "VARBIT", "VARCHAR" }, { "XML", "CLOB" }, { "ST_GEOMETRY", "VARCHAR" },
      { "ROWID", "BIGINT" } };

  /** A leading "TOP n" or "TOP ALL" with an optional "START AT m". */
  private static final Pattern TOP = Pattern.compile("(?i)^(\\s*SELECT\\s+)TOP\\s+(ALL|\\d+)\\s+(?:START\\s+AT\\s+(\\d+)\\s+)?");

  /** Table grants as sp_objectpermission() lists them. */
  private static final String PERMISSIONS = "SELECT p.TABLE_SCHEMA AS \"OWNER\", p.TABLE_NAME AS OBJECT_NAME, "
      + "CASE t.TABLE_TYPE WHEN 'VIEW' THEN 'VIEW' ELSE 'TABLE' END AS OBJECT_TYPE, p.PRIVILEGE_TYPE AS PERMISSION, "
      + "p.GRANTEE FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES p JOIN INFORMATION_SCHEMA.TABLES t "
      + "ON t.TABLE_SCHEMA = p.TABLE_SCHEMA AND t.TABLE_NAME = p.TABLE_NAME";

  public IDriver() {
    super("jdbc:sqlanywhere:", ";CASE_INSENSITIVE_IDENTIFIERS=TRUE", ";SCHEMA_SEARCH_PATH=PUBLIC,SYS", "DBA", "sql");
  }

  @Override
  protected Connection login(String parameters, Properties info) throws SQLException {
    Map<String, String> values = new HashMap<String, String>();
    for (String part : parameters.split(";")) {
      int equals = part.indexOf('=');
      if (equals < 0 && !part.trim().isEmpty()) {
        throw new SQLException("Parse error: " + part, "08001", -95);
      } else if (equals >= 0) {
        values.putIfAbsent(part.substring(0, equals).trim().toLowerCase(), part.substring(equals + 1).trim());
      }
    }
    String file = first(values, "dbf", "databasefile");
    String name = first(values, "dbn", "databasename", "eng", "servername");
    URL seed;
    if (file != null) {
      try {
        seed = new File(file).toURI().toURL();
      } catch (MalformedURLException e) {
        throw new SQLException("Parse error: " + file, "08001", -95);
      }
    } else if (name == null || name.equalsIgnoreCase("demo")) {
      seed = resource("sample_sa.sql");
    } else {
      throw new SQLException("Database server not found: " + name, "08001", -100);
    }
    return open(file != null ? file : "demo", new URL[] { resource("sa_catalog.sql"), seed },
        first(values, "uid", "userid"), first(values, "pwd", "password"), info);
  }

  private static String first(Map<String, String> values, String... keys) {
    for (String key : keys) {
      if (values.containsKey(key)) {
        return values.get(key);
      }
    }
    return null;
  }

  /**
   * Rewrites CURRENT USER, LOCATE (H2 has SA's argument order in INSTR), the insert that returns
   * its row, SA type names in CAST, and TOP ALL or START AT (to OFFSET and FETCH).
   */
  @Override
  protected String rewrite(String sql) {
    sql = sql.replaceAll("(?i)\\bCURRENT USER\\b", "CURRENT_USER").replaceAll("(?i)\\bLOCATE\\(", "INSTR(")
        .replaceAll("(?is)FROM\\(\\s*(INSERT\\s.*\\))\\s*\\)\\s*REFERENCING\\(\\s*final\\s+AS\\s+(\\w+)\\s*\\)",
            "FROM FINAL TABLE ( $1 ) $2");
    for (String[] type : TYPES) {
      sql = sql.replace(" AS " + type[0] + " )", " AS " + type[1] + " )");
    }
    Matcher top = TOP.matcher(sql);
    if (top.find() && (top.group(2).equalsIgnoreCase("ALL") || top.group(3) != null)) {
      StringBuilder text = new StringBuilder(top.group(1)).append(sql.substring(top.end()).replaceAll("[\\s;]+$", ""));
      if (top.group(3) != null) {
        text.append(" OFFSET ").append(Integer.parseInt(top.group(3)) - 1).append(" ROWS");
      }
      if (!top.group(2).equalsIgnoreCase("ALL")) {
        text.append(" FETCH NEXT ").append(top.group(2)).append(" ROWS ONLY");
      }
      sql = text.toString();
    }
    return sql;
  }

  @Override
  protected SQLException translate(SQLException e) {
    switch (e.getErrorCode()) {
    case ErrorCode.WRONG_USER_OR_PASSWORD:
      return vendor(e, -103);
    case ErrorCode.DUPLICATE_KEY_1:
      return vendor(e, e.getMessage().contains("PRIMARY KEY ON") ? -193 : -196);
    case ErrorCode.NULL_NOT_ALLOWED:
      return vendor(e, -195);
    case ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_PARENT_MISSING_1:
      return vendor(e, -194);
    case ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_CHILD_EXISTS_1:
      return vendor(e, -198);
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1:
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2:
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1:
      return vendor(e, -141);
    case ErrorCode.COLUMN_NOT_FOUND_1:
      return vendor(e, -143);
    case ErrorCode.DATA_CONVERSION_ERROR_1:
      return vendor(e, -157);
    case ErrorCode.VALUE_TOO_LONG_2:
      return numeric(e) ? vendor(e, -158) : vendor(e, -638);
    case ErrorCode.NUMERIC_VALUE_OUT_OF_RANGE_1:
      return vendor(e, -158);
    case ErrorCode.NOT_ENOUGH_RIGHTS_FOR_1:
      return vendor(e, -121);
    case ErrorCode.FUNCTION_NOT_FOUND_1:
      return vendor(e, -265);
    case ErrorCode.SYNTAX_ERROR_1:
    case ErrorCode.SYNTAX_ERROR_2:
      return vendor(e, -131);
    default:
      return e;
    }
  }

  /** db_property(): the character set and the collations of the stand-in database. */
  public static String dbProperty(String name) {
    if (name.equalsIgnoreCase("CharSet")) {
      return "UTF-8";
    }
    return name.equalsIgnoreCase("Collation") || name.equalsIgnoreCase("NCharCollation") ? "UCA" : null;
  }

  /** PROPERTY(): the connection limit of the stand-in server. */
  public static Integer property(String name) {
    return name.equalsIgnoreCase("MAXCONNECTIONS") ? Integer.valueOf(10) : null;
  }

  /** sp_objectpermission(): the table grants the current user can see. */
  public static ResultSet objectPermission(Connection connection) throws SQLException {
    return connection.createStatement().executeQuery(PERMISSIONS);
  }
}

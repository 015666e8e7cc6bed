// Stand-in for the ASE JDBC driver, which can't be had: it hands the SQL to H2 in memory.
package com.sybase.jdbc4.jdbc;

import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.h2.api.ErrorCode;

import standin.Bridge;

/**
 * Stand-in for the ASE JDBC driver, over H2 in memory. URLs are "jdbc:sybase:Tds:host:port/db"
 * followed by '?' or '&' and "key=value" parts separated by '&'; host and port are ignored, user
 * and password log in (the first of each wins, else they come from the connection properties),
 * and db must be "demo" (or empty): the sample of standin/sample_ase.sql with the admin sa/sql.
 * The metadata loader's catalog statements are answered by the queries of standin/ase_catalog.sql.
 */
public class SybDriver extends Bridge {
  static {
    register(new SybDriver());
  }

  /** Start of each catalog statement, and the query that answers it. */
  private static final Map<String, String> CATALOG = new LinkedHashMap<String, String>();

  static {
    String key = null;
    StringBuilder query = new StringBuilder();
    for (String line : (read("ase_catalog.sql") + "\n--@ ").split("\n")) {
      if (line.startsWith("--@ ")) {
        if (key != null) {
          CATALOG.put(key, query.toString());
        }
        key = line.substring(4).trim();
        query.setLength(0);
      } else if (key != null) {
        query.append(line).append('\n');
      }
    }
  }

  public SybDriver() {
    super("jdbc:sybase:Tds:", ";DATABASE_TO_UPPER=FALSE", "", "sa", "sql");
  }

  @Override
  protected Connection login(String parameters, Properties info) throws SQLException {
    String[] parts = parameters.split("[?&]");
    String user = null;
    String password = null;
    for (int i = parts.length - 1; i > 0; i--) {
      if (parts[i].toLowerCase().startsWith("user=")) {
        user = parts[i].substring(5);
      } else if (parts[i].toLowerCase().startsWith("password=")) {
        password = parts[i].substring(9);
      }
    }
    int slash = parts[0].indexOf('/');
    String name = slash < 0 ? "" : parts[0].substring(slash + 1);
    if (!name.isEmpty() && !name.equals("demo")) {
      throw new SQLException("Database not found: " + name, "JZ006", 0);
    }
    return open("demo", new URL[] { resource("sample_ase.sql") }, user, password, info);
  }

  /**
   * Answers the catalog statements, strips SET IDENTITY_INSERT / IDENTITY_UPDATE, turns the insert
   * batch into one statement that returns the inserted row (the values bound for its key filter
   * are dropped), and DATEPART into EXTRACT.
   */
  @Override
  protected String rewrite(String sql) {
    for (Map.Entry<String, String> statement : CATALOG.entrySet()) {
      if (sql.startsWith(statement.getKey())) {
        return statement.getValue();
      }
    }
    sql = sql.replaceAll("SET IDENTITY_(INSERT|UPDATE) (\"[^\"]*\"\\.)?\"[^\"]*\" O(N|FF)", "").trim();
    return sql.replaceAll("(?is)^(INSERT INTO .*?VALUES \\([^)]*\\))\\s+select\\s+(.*?)\\s+from\\s.*$",
        "SELECT $2 FROM FINAL TABLE ($1) i1")
        .replaceAll("(?i)DATEPART\\(\\s*(hour|minute|second)\\s*,", "EXTRACT( $1 FROM");
  }

  @Override
  protected SQLException translate(SQLException e) {
    switch (e.getErrorCode()) {
    case ErrorCode.WRONG_USER_OR_PASSWORD:
      return new SQLException(e.getMessage(), "JZ00L", 0, e);
    case ErrorCode.DUPLICATE_KEY_1:
      return vendor(e, 2601);
    case ErrorCode.NULL_NOT_ALLOWED:
      return vendor(e, 515);
    case ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_PARENT_MISSING_1:
      return vendor(e, 546);
    case ErrorCode.REFERENTIAL_INTEGRITY_VIOLATED_CHILD_EXISTS_1:
      return vendor(e, 547);
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1:
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_WITH_CANDIDATES_2:
    case ErrorCode.TABLE_OR_VIEW_NOT_FOUND_DATABASE_EMPTY_1:
      return vendor(e, 208);
    case ErrorCode.COLUMN_NOT_FOUND_1:
      return vendor(e, 207);
    case ErrorCode.DATA_CONVERSION_ERROR_1:
      return vendor(e, 249);
    case ErrorCode.VALUE_TOO_LONG_2:
      return numeric(e) ? vendor(e, 247) : vendor(e, 9502);
    case ErrorCode.NUMERIC_VALUE_OUT_OF_RANGE_1:
      return vendor(e, 247);
    case ErrorCode.NOT_ENOUGH_RIGHTS_FOR_1:
      return vendor(e, 10330);
    default:
      return e;
    }
  }
}

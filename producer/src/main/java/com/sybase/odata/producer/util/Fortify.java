/*
 * Offers static pass-through helpers around process, environment and JDBC calls. The cleanse
 * overloads return their argument unchanged, and each checked method makes exactly one JDK call
 * with the given arguments and returns its result or rethrows its exception. Callers route these
 * operations through one class while behaviour stays identical to calling the JDK directly.
 */
package com.sybase.odata.producer.util;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Abstract with only static members, so it is never instantiated directly and is used through
 * static calls.
 */
public abstract class Fortify {

  /**
   * Returns the same reference, so a null argument comes back as null.
   */
  public static String cleanse(String tainted) {
    return tainted;
  }

  public static File cleanse(File tainted) {
    return tainted;
  }

  public static long cleanse(long tainted) {
    return tainted;
  }

  /**
   * Runtime.exec with one string splits the command on whitespace, so an argument containing
   * spaces needs the array overload below.
   */
  public static Process checkedExec(String command) throws IOException {
    return Runtime.getRuntime().exec(command);
  }

  public static Process checkedExec(String[] cmdarray) throws IOException {
    return Runtime.getRuntime().exec(cmdarray);
  }

  /**
   * Returns null when the named variable is not defined in the environment.
   */
  public static String checkedGetenv(String name) {
    return System.getenv(name);
  }

  /**
   * The builder is only created; no process runs until the caller invokes start() on it.
   */
  public static ProcessBuilder checkedNewProcessBuilder(String... command) {
    return new ProcessBuilder(command);
  }

  public static PreparedStatement checkedPrepareStatement(Connection conn, String sql) throws SQLException {
    return conn.prepareStatement(sql);
  }

  /**
   * The type and concurrency ints are passed straight through, for example
   * ResultSet.TYPE_SCROLL_INSENSITIVE with ResultSet.CONCUR_READ_ONLY.
   */
  public static PreparedStatement checkedPrepareStatement(Connection conn, String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException {
    return conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  public static CallableStatement checkedPrepareCall(Connection conn, String sql) throws SQLException {
    return conn.prepareCall(sql);
  }

  /**
   * The SQL text runs exactly as given, with no parameter binding; values must be bound through a
   * PreparedStatement instead.
   */
  public static ResultSet checkedExecuteQuery(Statement stmt, String sql) throws SQLException {
    return stmt.executeQuery(sql);
  }

  public static boolean checkedExecute(Statement stmt, String sql) throws SQLException {
    return stmt.execute(sql);
  }

  public static int checkedExecuteUpdate(Statement stmt, String sql) throws SQLException {
    return stmt.executeUpdate(sql);
  }

  public static int checkedExecuteUpdate(PreparedStatement ps) throws SQLException {
    return ps.executeUpdate();
  }

  /**
   * Like every setter here, parameterIndex is 1-based as JDBC requires.
   */
  public static void checkedSetBytes(PreparedStatement ps, int parameterIndex, byte[] x) throws SQLException {
    ps.setBytes(parameterIndex, x);
  }

  public static void checkedSetBoolean(PreparedStatement ps, int parameterIndex, boolean x) throws SQLException {
    ps.setBoolean(parameterIndex, x);
  }

  public static void checkedSetInt(PreparedStatement ps, int parameterIndex, int x) throws SQLException {
    ps.setInt(parameterIndex, x);
  }

  public static void checkedSetDouble(PreparedStatement ps, int parameterIndex, double x) throws SQLException {
    ps.setDouble(parameterIndex, x);
  }

  public static void checkedSetBlob(PreparedStatement ps, int parameterIndex, Blob x) throws SQLException {
    ps.setBlob(parameterIndex, x);
  }

  public static void checkedSetString(PreparedStatement ps, int parameterIndex, String x) throws SQLException {
    ps.setString(parameterIndex, x);
  }

  public static void checkedSetShort(PreparedStatement ps, int parameterIndex, short x) throws SQLException {
    ps.setShort(parameterIndex, x);
  }

  public static void checkedSetLong(PreparedStatement ps, int parameterIndex, long x) throws SQLException {
    ps.setLong(parameterIndex, x);
  }

  public static void checkedSetBigDecimal(PreparedStatement ps, int parameterIndex, BigDecimal x) throws SQLException {
    ps.setBigDecimal(parameterIndex, x);
  }

  /**
   * The boxed Float is unboxed for setFloat, so a null argument throws NullPointerException; a SQL
   * NULL has to go through checkedSetNull.
   */
  public static void checkedSetFloat(PreparedStatement ps, int parameterIndex, Float x) throws SQLException {
    ps.setFloat(parameterIndex, x);
  }

  public static void checkedSetDate(PreparedStatement ps, int parameterIndex, Date x) throws SQLException {
    ps.setDate(parameterIndex, x);
  }

  public static void checkedSetTime(PreparedStatement ps, int parameterIndex, Time x) throws SQLException {
    ps.setTime(parameterIndex, x);
  }

  public static void checkedSetTimestamp(PreparedStatement ps, int parameterIndex, Timestamp x) throws SQLException {
    ps.setTimestamp(parameterIndex, x);
  }

  public static void checkedSetNString(PreparedStatement ps, int parameterIndex, String x) throws SQLException {
    ps.setNString(parameterIndex, x);
  }

  /**
   * sqlType is a java.sql.Types code such as Types.VARCHAR.
   */
  public static void checkedSetNull(PreparedStatement ps, int parameterIndex, int sqlType) throws SQLException {
    ps.setNull(parameterIndex, sqlType);
  }

  /**
   * As with checkedSetFloat, a null Byte throws NullPointerException during unboxing.
   */
  public static void checkedSetByte(PreparedStatement ps, int parameterIndex, Byte x) throws SQLException {
    ps.setByte(parameterIndex, x);
  }

}

package com.sybase.odata.producer.database;

import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * SQL text helpers of a database product. The defaults are the SA dialect; a product
 * overrides what its dialect writes differently.
 */
public abstract class DBUtil
{
  protected DBUtil()
  {
  }

  /**
   * Appends an INSERT of the entry that returns the inserted row as a result set, and adds its
   * parameters in placeholder order.
   */
  public abstract void buildInsert(DBEntry entry, StringBuilder sql, List<DBValue<?>> params);

  /**
   * @return "owner"."table", followed by the alias when one is given
   */
  public String getSQLName(TableMetadata table, String alias, SQLStmtType type)
  {
    String sqlName = quote(table.getOwner()) + "." + quote(table.getTableName());
    if (alias != null)
      sqlName = sqlName + " " + alias;
    return sqlName;
  }

  /**
   * @return alias."column", or "column" when no alias is given
   */
  public String getSQLName(ColumnMetadata column, String alias, SQLStmtType type)
  {
    String sqlName = quote(column.getName());
    if (alias != null)
      sqlName = alias + "." + sqlName;
    return sqlName;
  }

  /**
   * @return the text that ends a statement
   */
  public String addSQLTerminator()
  {
    return ";";
  }

  /**
   * @return the value expression that sets the column back to its default
   */
  public String getResetToDefaultSQL(ColumnMetadata column)
  {
    return "DEFAULT";
  }

  /**
   * Called before a modifying statement is rendered; may edit the statement text. Does nothing by
   * default.
   */
  public void beforeModify(Connection conn, DBEntry entry, StringBuilder sql, SQLStmtType type)
    throws SQLException, UnresolvedException
  {
  }

  /**
   * Called after a modifying statement has run. Does nothing by default.
   */
  public void afterModify(Connection conn, DBEntry entry, SQLStmtType type)
    throws SQLException, UnresolvedException
  {
  }

  /**
   * @return whether the $filter function can be translated to SQL; isof has no translation
   */
  public boolean isSupported(MethodCallExpression.ODataMethod method)
  {
    return method != MethodCallExpression.ODataMethod.ISOF;
  }

  /**
   * Double-quotes an identifier, doubling any quote inside it.
   */
  private static String quote(String name)
  {
    return "\"" + name.replace("\"", "\"\"") + "\"";
  }
}

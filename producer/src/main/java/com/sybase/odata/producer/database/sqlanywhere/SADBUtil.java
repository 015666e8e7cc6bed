/*
 * Supplies the database's DBUtil singleton. Its insert builder wraps an INSERT in a SELECT over
 * the row referenced as final AS i1, so one statement both inserts the row and selects back the
 * table's columns.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.ColumnMetadata;
import com.sybase.odata.producer.database.ColumnValue;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.SQLStmtType;
import com.sybase.odata.producer.database.TableMetadata;

import java.util.List;

public class SADBUtil extends DBUtil
{
  private static volatile DBUtil dbUtil = null;

  private SADBUtil()
  {
    // Nothing to do here...
  }

  public static DBUtil getInstance()
  {
    if (dbUtil == null)
    {
      synchronized (SADBUtil.class)
      {
        if (dbUtil == null)
        {
          dbUtil = new SADBUtil();
        }
      }
    }
    return dbUtil;
  }

  @Override
  public void buildInsert(DBEntry entry, StringBuilder sql, List<DBValue<?>> params)
  {
    TableMetadata metadata = entry.getTableMetadata();
    StringBuilder columns = new StringBuilder();
    StringBuilder placeholders = new StringBuilder();
    StringBuilder selectColumns = new StringBuilder();

    boolean first1 = true;
    // Selects every column in the table metadata, qualified with i1 to match the REFERENCING
    // alias, so columns the entry leaves out are still returned.
    for (ColumnMetadata colMeta : metadata)
    {
      if (!first1)
      {
        selectColumns.append(", ");
      }
      else
      {
        first1 = false;
      }
      selectColumns.append(getSQLName(colMeta, "i1", SQLStmtType.SELECT));
    }

    columns.append("(");
    placeholders.append("(");

    boolean first2 = true;
    // Only the entry's own columns are inserted. Each value is added to params at the same point
    // its ? is written, so an entry with columns a and b gives (a, b) VALUES (?, ?) with two
    // params in that order.
    for (ColumnValue colVal : entry)
    {
      if (!first2)
      {
        columns.append(", ");
        placeholders.append(", ");
      }
      else
      {
        first2 = false;
      }
      columns.append(getSQLName(colVal.getMetadata(), null, SQLStmtType.INSERT));
      placeholders.append("?");
      params.add(colVal.getDBValue());
    }

    columns.append(")");
    placeholders.append(")");
    sql.append("SELECT ");
    sql.append(selectColumns);
    sql.append(" FROM( ");

    sql.append("INSERT INTO ");
    sql.append(getSQLName(metadata, null, SQLStmtType.INSERT));
    sql.append(" ");
    sql.append(columns);
    sql.append(" VALUES ");
    sql.append(placeholders);
    sql.append(") REFERENCING( final AS i1 )");

    sql.append(addSQLTerminator());
  }
}

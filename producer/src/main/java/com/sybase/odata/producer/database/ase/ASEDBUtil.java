/*
 * Builds the ASE form of the SQL text that the shared DBUtil code runs: quoted owner.table and
 * column names, an INSERT followed in the same text by a SELECT that reads the new row back, and
 * SET IDENTITY_INSERT or IDENTITY_UPDATE wrapping when an identity column gets an explicit value.
 * getInstance lazily creates and hands out one shared instance. buildInsert appends to the
 * caller's StringBuilder and adds bind values to inParams in the same order as the ? marks.
 * beforeModify wraps whatever text is already in that StringBuilder, so the statement must be
 * built first.
 */
package com.sybase.odata.producer.database.ase;

import com.sybase.odata.producer.database.ColumnMetadata;
import com.sybase.odata.producer.database.ColumnValue;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.DBUtil;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.SQLStmtType;
import com.sybase.odata.producer.database.TableMetadata;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * ASEDBUtil implements DBUtil for ASE.
 */
public class ASEDBUtil extends DBUtil {
  /**
   * Volatile so that the double-checked locking in getInstance never hands another thread a partly
   * built object.
   */
  private static volatile ASEDBUtil aseDbUtil = null;

  /**
   * Protected constructor as part of the singleton pattern
   */
  protected ASEDBUtil() {
    super();
  }

  /**
   * Singleton pattern entry point
   *
   * @return instance
   */
  public static DBUtil getInstance() {
    // The first check skips the lock once the instance exists, and the second, under the lock,
    // stops two racing first callers from each creating one.
    if (aseDbUtil == null) {
      synchronized (ASEDBUtil.class) {
        if (aseDbUtil == null) {
          aseDbUtil = new ASEDBUtil();
        }
      }
    }
    return aseDbUtil;
  }

  @Override
  public String getResetToDefaultSQL(ColumnMetadata column) {
    // The reset SQL is the column's stored default text, used unchanged.
    return column.getDefault();
  }

  @Override
  public void buildInsert(DBEntry entry, StringBuilder sb, List<DBValue<?>> inParams) {
    // columns and placeholders become the "(a, b)" and "(?, ?)" lists, queryStr is the read-back
    // select list over alias i1, and whereClauses with sqlparms hold the primary-key filter and
    // its bind values.
    StringBuilder columns = new StringBuilder();
    StringBuilder placeholders = new StringBuilder();
    StringBuilder primaryColumns = new StringBuilder();
    StringBuilder queryStr = new StringBuilder();
    TableMetadata table = entry.getTableMetadata();
    Iterator<ColumnValue> iter = null;
    ColumnMetadata autoColumn = null;
    DBValue primaryColumnValue = null;
    boolean isfirst = true;
    List<DBValue<?>> sqlparms = new LinkedList<DBValue<?>>();
    StringBuilder whereClauses = new StringBuilder();
    Iterator<ColumnMetadata> iter1 = table.iterator();
    String columnName;

    // build the select list and get primary and identity column names
    while (iter1.hasNext()) {
      // The read-back select list covers every column of the table, not only the columns present
      // in the entry.
      ColumnMetadata cm = iter1.next();
      if (isfirst) {
        queryStr.append(getSQLName(cm, "i1", SQLStmtType.SELECT));
        isfirst = false;
      } else {
        queryStr.append(", " + getSQLName(cm, "i1", SQLStmtType.SELECT));
      }

      boolean isfirstPrimary = true;
      if (cm.isPrimaryKeyColumn()) {
        columnName = cm.getName();
        if (isfirstPrimary) {
          primaryColumns.append(columnName);
        } else {
          primaryColumns.append("," + columnName);
        }
        System.out.println("primary column " + columnName);
      }
      // autoColumn keeps the last identity column seen, and when it is set it chooses the
      // read-back filter at the end.
      if (cm.isIdentityColumn()) {
        autoColumn = cm;
        System.out.println("identity column " + autoColumn.getName());
      }
    }

    // create insert into tabname (,,) values(,,)
    placeholders.append("(");
    isfirst = true;
    // Each entry value adds its name, a ? and its DBValue in step, so bind index matches
    // placeholder position; columns id and name give ("id", "name"), (?, ?) and inParams [id,
    // name].
    iter = entry.iterator();
    while (iter.hasNext()) {
      ColumnValue cv = iter.next();
      if (!isfirst) {
        columns.append(", ");
        placeholders.append(", ");
      } else {
        columns.append("(");
        isfirst = false;
      }
      columns.append(getSQLName(cv.getMetadata(), null, SQLStmtType.INSERT));
      placeholders.append("?");
      inParams.add(cv.getDBValue());
      // Key values are also queued for the read-back filter, joined by AND after the first; keys
      // k1 and k2 give "k1=? AND k2=? ".
      if (cv.getMetadata().isPrimaryKeyColumn()) {
        if (primaryColumnValue != null) {
          whereClauses.append(" AND ");
        }
        sqlparms.add(cv.getDBValue());
        whereClauses.append(cv.getMetadata().getName() + "=? ");
        primaryColumnValue = cv.getDBValue();
      }
      if (cv.getMetadata().isIdentityColumn()) {

      }
    }

    // With an empty entry no column list is written, while placeholders still become "()".
    if (columns.length() > 0) {
      columns.append(")");
    }

    placeholders.append(")");

    sb.append("INSERT INTO ");
    sb.append(getSQLName(table, null, SQLStmtType.INSERT));
    sb.append(" ");
    sb.append(columns);
    sb.append(" VALUES ");
    sb.append(placeholders);
    // The SELECT comes straight after VALUES, so running the one text both inserts the row and
    // returns it from the table aliased i1.
    sb.append(" select " + queryStr +  " from ");
    sb.append(this.getSQLName(table, "i1", SQLStmtType.SELECT));


    // An identity column makes @@IDENTITY locate the row and adds no binds. Otherwise the key
    // values go into inParams after the insert values, matching the ? order. With neither, no
    // WHERE is written.
    if (autoColumn != null) {
      sb.append(" where " + autoColumn.getName() + "= (select @@IDENTITY)");
    } else if (whereClauses.length() > 0) {
      sb.append(" where ");
      sb.append(whereClauses);
      inParams.addAll(sqlparms);
    }
  }

  @Override
  public void beforeModify(Connection conn, DBEntry entry, StringBuilder sb, SQLStmtType type) throws SQLException,
      UnresolvedException {
    Iterator<ColumnMetadata> iter = null;
    TableMetadata table = entry.getTableMetadata();

    iter = table.iterator();
    while (iter.hasNext()) {
      ColumnMetadata cm = iter.next();
      // Explicit values for an identity column need IDENTITY_INSERT / IDENTITY_UPDATE switched on
      if (cm.isIdentityColumn() && entry.containsColumnValue(cm.getName())) {
        // ON is put in front and OFF after the whole existing text, so the switch covers only this
        // statement.
        if (type.equals(SQLStmtType.INSERT)) {
          sb.insert(0, "SET IDENTITY_INSERT " + getSQLName(table, null, type) + " ON ");
          sb.append(" SET IDENTITY_INSERT " + getSQLName(table, null, type) + " OFF");
        } else if (type.equals(SQLStmtType.UPDATE)) {
          sb.insert(0, "SET IDENTITY_UPDATE " + getSQLName(table, null, type) + " ON ");
          sb.append(" SET IDENTITY_UPDATE " + getSQLName(table, null, type) + " OFF");
        }
        // Stops at the first identity column that has a value, so the wrapping is added only once.
        break;
      }
    }

  }

  @Override
  public void afterModify(Connection conn, DBEntry entry, SQLStmtType type) throws SQLException,
      UnresolvedException {
  }

  @Override
  public String addSQLTerminator() {
    // ASE does not need it
    return " ";
  }

  @Override
  public String getSQLName(TableMetadata table, String alias, SQLStmtType type) {
    // Owner dbo, table T, alias i1 and SELECT give "dbo"."T" i1. A null alias gives "dbo"."T". Any
    // other alias and type give "dbo"."T" with a trailing space and no alias.
    String sqlName = null;
    if (alias == null) {
      // In some instances, we'll want to omit the alias
      sqlName = "\"" + table.getOwner() + "\".\"" + table.getTableName() + "\"";
    } else if (type == SQLStmtType.SELECT) {
      // Select queries carry the alias after the table name
      sqlName = "\"" + table.getOwner() + "\".\"" + table.getTableName() + "\" " + alias;
    } else {
      sqlName = "\"" + table.getOwner() + "\".\"" + table.getTableName() + "\" ";
    }
    return sqlName;
  }

  @Override
  public String getSQLName(ColumnMetadata column, String alias, SQLStmtType type) {
    String columnName = column.getName();
    String sqlName = null;


    // ROWID columns get no name for INSERT, so null is returned, and for other statement types
    // they are alias-qualified.
    if (column.getType() == DBType.ROWID) {
      if (type != SQLStmtType.INSERT) {
        sqlName = alias + ".\"" + columnName + "\"";
      }
    } else if (type == SQLStmtType.SELECT) {
      sqlName = alias + ".\"" + columnName + "\"";
    } else {
      sqlName = "\"" + columnName + "\"";
    }
    System.out.println("sqlName :" + sqlName);
    return sqlName;
  }
}

package com.sybase.odata.producer.database;

import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.BinaryExpression.BinaryOperator;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Collects a query (tables, joins, select list, conditions, order, top and offset) and reads its
 * rows as DBEntry objects of the base table.
 *
 * A reader made by createRelated reads the rows of an $expand: for each parent entry it runs its
 * query restricted to that parent through the parent table's primary key.
 */
public class DBReader
{
  private Metadata dbMetadata;

  private int top = -1;
  private int offset = -1;

  private int aliasCount = 0;
  private List<TableExpression> fromList = new LinkedList<TableExpression>();
  /**
   * Every table of the statement by alias, outer joins included, so joins can nest.
   */
  private Map<String, TableExpression> tables = new HashMap<String, TableExpression>();
  private List<IdentifierExpression> selectList = new LinkedList<IdentifierExpression>();
  private List<OrderByExpression> orderByList = new LinkedList<OrderByExpression>();
  private Expression where = null;

  private TableMetadata baseTable = null;
  private String baseAlias = null;

  /**
   * Readers of the expanded navigation properties, by name.
   */
  private Map<String, DBReader> related = new LinkedHashMap<String, DBReader>();
  /**
   * For a related reader: the parent's table and its alias in this reader's statement.
   */
  private TableMetadata parentTable = null;
  private String parentAlias = null;
  /**
   * For a related reader: the parent entry the open result belongs to.
   */
  private DBEntry relatedParent = null;

  private Connection conn = null;
  private PreparedStatement stmt = null;
  private ResultSet rs = null;
  private boolean lookedAhead = false;
  private boolean hasRow = false;
  private int returned = 0;

  public DBReader(Metadata dbMetadata)
  {
    this.dbMetadata = dbMetadata;
  }

  /**
   * Limits the number of rows read.
   */
  public void setTop(int top)
  {
    this.top = top;
  }

  /**
   * Skips that many rows first.
   */
  public void setOffset(int offset)
  {
    this.offset = offset;
  }

  /**
   * Marks that the caller will ask for the count. Nothing needs preparing: getCount runs its
   * query when called.
   */
  public void setGetCount()
  {
  }

  /**
   * Adds a table to the FROM list.
   *
   * @return the table's new alias
   */
  public String addTable(TableMetadata table)
  {
    String alias = nextAlias();
    TableExpression tableExp = new TableExpression(alias, table);
    fromList.add(tableExp);
    tables.put(alias, tableExp);
    return alias;
  }

  /**
   * Inner join of a table to the table with alias prevAlias. With exportedUsed false the foreign
   * key belongs to the previous table, otherwise to the new one.
   *
   * @return the new table's alias
   */
  public String addJoin(ForeignKeyMetadata fk, String prevAlias, TableMetadata table, boolean exportedUsed)
  {
    String alias = addTable(table);
    addAndCondition(new ParenExpression(buildJoinCondition(fk, prevAlias, alias, exportedUsed)));
    return alias;
  }

  /**
   * Inner join for a navigation in $filter; reverseJoin as exportedUsed in addJoin.
   */
  public String addInnerJoin(ForeignKeyMetadata fk, String alias, TableMetadata table, boolean reverseJoin)
  {
    return addJoin(fk, alias, table, reverseJoin);
  }

  /**
   * Left outer join of a table to the table with the given alias; reverseJoin as exportedUsed in
   * addJoin.
   *
   * @return the new table's alias
   */
  public String addOuterJoin(ForeignKeyMetadata fk, String alias, TableMetadata table, boolean reverseJoin)
  {
    String newAlias = nextAlias();
    OuterJoinExpression joinExp = new OuterJoinExpression(newAlias, table,
      buildJoinCondition(fk, alias, newAlias, reverseJoin));
    tables.get(alias).addOuterJoin(joinExp);
    tables.put(newAlias, joinExp);
    return newAlias;
  }

  public void setBaseTable(TableMetadata table, String alias)
  {
    baseTable = table;
    baseAlias = alias;
  }

  public TableMetadata getBaseTableMetadata()
  {
    return baseTable;
  }

  public String getBaseTableAlias()
  {
    return baseAlias;
  }

  public void addSelectColumn(String alias, ColumnMetadata column)
  {
    selectList.add(new IdentifierExpression(new StatementColumn(column, alias)));
  }

  public void addOrderByItem(String alias, ColumnMetadata column, boolean ascending)
  {
    orderByList.add(new OrderByExpression(alias, column, ascending));
  }

  /**
   * ANDs a condition to the WHERE clause. Callers pass it in parentheses.
   */
  public void addAndCondition(Expression condition)
  {
    if (where == null)
      where = condition;
    else
      where = new BinaryExpression(where, BinaryOperator.AND, condition);
  }

  /**
   * Keeps only the rows that sort after the given values in the order-by list (a skip token). The
   * values hold one column value per order-by item; NULL sorts before any other value.
   *
   * @param inclusive whether a row equal to the values is kept too
   */
  public void addLowerBound(String alias, DBEntry values, boolean inclusive)
  {
    Expression bound = null;
    Expression equalSoFar = null;

    for (OrderByExpression item : orderByList)
    {
      ColumnMetadata column = item.getColumnMetadata();
      DBValue<?> value = values.getColumnValue(column.getName()).getDBValue();
      Expression after = null;

      if (item.getAscending())
      {
        // After NULL comes every value that is not NULL; after v, every greater value.
        after = new BinaryExpression(columnOf(alias, column),
          value.isNull() ? BinaryOperator.IS_DISTINCT : BinaryOperator.GREATER_THAN, new LiteralExpression(value));
      }
      else if (!value.isNull())
      {
        // Descending, after v come the smaller values and then NULL; nothing comes after NULL.
        after = new ParenExpression(new BinaryExpression(
          new BinaryExpression(columnOf(alias, column), BinaryOperator.LESS_THAN, new LiteralExpression(value)),
          BinaryOperator.OR,
          new BinaryExpression(columnOf(alias, column), BinaryOperator.IS_NOT_DISTINCT,
            new LiteralExpression(new DBValue<Object>(value.getType(), null)))));
      }

      if (after != null)
      {
        Expression term = equalSoFar == null ? after : new BinaryExpression(equalSoFar, BinaryOperator.AND, after);
        bound = bound == null ? new ParenExpression(term)
          : new BinaryExpression(bound, BinaryOperator.OR, new ParenExpression(term));
      }

      Expression equal = new BinaryExpression(columnOf(alias, column),
        value.isNull() ? BinaryOperator.IS_NOT_DISTINCT : BinaryOperator.EQUAL, new LiteralExpression(value));
      equalSoFar = equalSoFar == null ? equal : new BinaryExpression(equalSoFar, BinaryOperator.AND, equal);
    }

    if (inclusive && equalSoFar != null)
      bound = bound == null ? new ParenExpression(equalSoFar)
        : new BinaryExpression(bound, BinaryOperator.OR, new ParenExpression(equalSoFar));

    // With nothing after the values, no row qualifies.
    if (bound == null)
      bound = new BinaryExpression(new LiteralExpression(new DBValue<Short>(DBType.SMALL_INT, Short.valueOf((short) 1))),
        BinaryOperator.EQUAL, new LiteralExpression(new DBValue<Short>(DBType.SMALL_INT, Short.valueOf((short) 0))));
    addAndCondition(new ParenExpression(bound));
  }

  /**
   * Creates the reader of an expanded navigation property. Its base table is the table of the
   * entity type toEntityTypeName, joined to this reader's base table through fk (exportedUsed as
   * in addJoin).
   */
  public DBReader createRelated(String navProp, ForeignKeyMetadata fk, String toEntityTypeName, boolean exportedUsed)
  {
    DBReader child = new DBReader(dbMetadata);
    TableMetadata table = dbMetadata.getTable(toEntityTypeName);

    child.parentTable = baseTable;
    child.parentAlias = child.addTable(baseTable);
    child.setBaseTable(table, child.addJoin(fk, child.parentAlias, table, exportedUsed));
    related.put(navProp, child);
    return child;
  }

  /**
   * Keeps the connection for this reader and its related readers.
   */
  public void open(Connection conn) throws UnresolvedException
  {
    this.conn = conn;
    for (DBReader child : related.values())
      child.open(conn);
  }

  /**
   * Runs the query.
   */
  public void startRead() throws UnresolvedException
  {
    closeResult();
    execute(null);
  }

  /**
   * Whether another row can be read; calling it again without next() gives the same answer.
   */
  public boolean hasNext() throws UnresolvedException
  {
    if (!lookedAhead)
    {
      hasRow = false;
      if (rs != null && (top < 0 || returned < top))
      {
        try
        {
          hasRow = rs.next();
        }
        catch (SQLException e)
        {
          throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
        }
      }
      lookedAhead = true;
    }
    return hasRow;
  }

  /**
   * @return the next row, with one column value per select item
   * @throws UnresolvedException 40013 if there is no next row
   */
  public DBEntry next() throws UnresolvedException
  {
    if (!hasNext())
      throw new UnresolvedException(40013);
    lookedAhead = false;
    returned++;

    DBEntry entry = new DBEntry(baseTable);
    try
    {
      Iterator<IdentifierExpression> it = selectList.iterator();
      for (DBValue<?> value : JDBCSource.getValues(rs, selectList.iterator(), 1))
        entry.setColumnValue(new ColumnValue(it.next().getStatementColumn().getColumnMetadata(), value));
    }
    catch (SQLException e)
    {
      throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
    }
    return entry;
  }

  /**
   * Counts the rows that match the tables and conditions; top and offset do not limit the count.
   */
  public Integer getCount() throws UnresolvedException
  {
    SQLQueryBuilder builder = DBRuntimeDelegate.getSQLQueryBuilder();
    new StatementExpression(top, offset, null, fromList.iterator(), where, null).accept(builder);
    String sql = "SELECT COUNT(*) " + builder.getSQLQuery();

    ProducerLogger.debug(40017, sql);
    try
    {
      return Integer.valueOf((int) JDBCSource.execCount(conn, sql, builder.getParameters()));
    }
    catch (SQLException e)
    {
      throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
    }
  }

  /**
   * For a related reader: whether the parent has another related row. The first call for a parent
   * runs the query for that parent.
   */
  public boolean hasNextRelated(DBEntry parent) throws UnresolvedException
  {
    if (parent != relatedParent)
    {
      closeResult();
      relatedParent = parent;
      execute(buildParentCondition(parent));
    }
    return hasNext();
  }

  /**
   * Prepares the related readers for the entry last returned by next().
   */
  public void beginRelatedReading() throws UnresolvedException
  {
    for (DBReader child : related.values())
    {
      child.closeResult();
      child.relatedParent = null;
    }
  }

  public DBReader getRelatedReader(String navProp)
  {
    return related.get(navProp);
  }

  /**
   * Ends the reading of the related rows of the current entry.
   */
  public void endRelatedReading()
  {
    for (DBReader child : related.values())
    {
      try
      {
        child.closeResult();
      }
      catch (UnresolvedException e)
      {
        // Nothing more is read from that result.
      }
      child.relatedParent = null;
    }
  }

  /**
   * Closes the open results of this reader and its related readers.
   */
  public void close() throws UnresolvedException
  {
    UnresolvedException failure = null;
    try
    {
      closeResult();
    }
    catch (UnresolvedException e)
    {
      failure = e;
    }
    for (DBReader child : related.values())
    {
      try
      {
        child.close();
      }
      catch (UnresolvedException e)
      {
        if (failure == null)
          failure = e;
      }
    }
    if (failure != null)
      throw failure;
  }

  /**
   * Renders the query with the extra condition ANDed to it, and runs it. On ASE the SQL carries
   * no top or offset, so they are applied here.
   */
  private void execute(Expression extra) throws UnresolvedException
  {
    boolean limitHere = DBRuntimeDelegate.getDatabaseProduct() == DatabaseProduct.ASE;
    Expression condition = where;
    if (extra != null)
      condition = condition == null ? extra : new BinaryExpression(condition, BinaryOperator.AND, extra);

    SQLQueryBuilder builder = DBRuntimeDelegate.getSQLQueryBuilder();
    new StatementExpression(top, offset, selectList.iterator(), fromList.iterator(), condition,
      orderByList.iterator()).accept(builder);
    String sql = builder.getSQLQuery();

    ProducerLogger.debug(40017, sql);
    returned = 0;
    lookedAhead = false;
    try
    {
      stmt = Fortify.checkedPrepareStatement(conn, sql);
      JDBCSource.bindParameters(stmt, builder.getParameters());
      if (limitHere && top >= 0)
        stmt.setMaxRows(top + Math.max(offset, 0));
      rs = stmt.executeQuery();
      if (limitHere)
      {
        for (int i = 0; i < offset; i++)
        {
          if (!rs.next())
          {
            lookedAhead = true;
            hasRow = false;
            break;
          }
        }
      }
    }
    catch (SQLException e)
    {
      try
      {
        closeResult();
      }
      catch (UnresolvedException ignored)
      {
        // The first failure is the one reported.
      }
      throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
    }
  }

  /**
   * Closes the result set and statement, if open.
   */
  private void closeResult() throws UnresolvedException
  {
    ResultSet r = rs;
    PreparedStatement s = stmt;
    rs = null;
    stmt = null;
    lookedAhead = false;
    try
    {
      try
      {
        if (r != null)
          r.close();
      }
      finally
      {
        if (s != null)
          s.close();
      }
    }
    catch (SQLException e)
    {
      throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
    }
  }

  /**
   * The parent table restricted to the parent entry's primary key.
   */
  private Expression buildParentCondition(DBEntry parent)
  {
    Expression condition = null;
    Iterator<String> keys = parentTable.primaryKeyColumnsIterator();
    while (keys.hasNext())
    {
      ColumnValue cv = parent.getColumnValue(keys.next());
      Expression equal = new BinaryExpression(columnOf(parentAlias, cv.getMetadata()), BinaryOperator.EQUAL,
        new LiteralExpression(cv.getDBValue()));
      condition = condition == null ? equal : new BinaryExpression(condition, BinaryOperator.AND, equal);
    }
    return new ParenExpression(condition);
  }

  /**
   * The columns of fk, equal pairwise: prev.from = new.to, or prev.to = new.from when the key is
   * exported from the previous table.
   */
  private Expression buildJoinCondition(ForeignKeyMetadata fk, String prevAlias, String newAlias, boolean exported)
  {
    Expression condition = null;
    Iterator<ForeignKeyColumn> it = fk.iterator();
    while (it.hasNext())
    {
      ForeignKeyColumn fkc = it.next();
      Expression equal;
      if (exported)
        equal = new BinaryExpression(columnOf(prevAlias, fkc.getToColumn()), BinaryOperator.EQUAL,
          columnOf(newAlias, fkc.getFromColumn()));
      else
        equal = new BinaryExpression(columnOf(prevAlias, fkc.getFromColumn()), BinaryOperator.EQUAL,
          columnOf(newAlias, fkc.getToColumn()));
      condition = condition == null ? equal : new BinaryExpression(condition, BinaryOperator.AND, equal);
    }
    return condition;
  }

  private static Expression columnOf(String alias, ColumnMetadata column)
  {
    return new IdentifierExpression(new StatementColumn(column, alias));
  }

  private String nextAlias()
  {
    aliasCount++;
    return "t" + aliasCount;
  }
}

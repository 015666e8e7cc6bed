package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The ReplaceEntry class implements the IDBRequest PUT for entity replacement.
 */

public class ReplaceEntry implements IDBRequest {

  /**
   * Holds the UPDATE statement to replace content of the given dbEntry
   */
  private StringBuilder sqlStmt = new StringBuilder();

  /**
   * List with the SET clause parameter values in UPDATE statement
   */
  private List<DBValue<?>> params = new LinkedList<DBValue<?>>();
  
  /**
   * Entity which holds the properties to replace
   */
  private DBEntry dbEntry =  null;
  
  /**
   * Default constructor
   */
  public ReplaceEntry() {
                           }
  
  /**
   * Executes the PUT (REPLACE) UPDATE statement for the dbEntry
   * @param Connection to be used for the statement execution
   * 
   * @throws  UnresolvedException
   */
  @Override
  public void execute(Connection conn) throws UnresolvedException
  {
    DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance(); 
    
    try
    {
      // beforeModify receives the builder before it is rendered, so the SQL string is taken only
      // afterwards.
      dbUtil.beforeModify(conn, dbEntry, sqlStmt, SQLStmtType.UPDATE);
      String sql = sqlStmt.toString();
      ProducerLogger.debug(40017, sql);
      JDBCSource.execStatement(conn, sql, params.iterator());
      dbUtil.afterModify(conn, dbEntry, SQLStmtType.UPDATE); 
      
    }
    catch (SQLException e)
    {
      throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
    }       
  }

  
  /**
   * Builds the REPLACE SQL statement for the DBEntry certain
   * contentainer. 
   * 
   * @param dbEntry
   * @throws UnresolvedException if a non-nullable column without default
   *         has no value supplied
   */
  @Override
  public void buildSqlStmt(DBEntry dbEntry) throws UnresolvedException
  {
    String keyColumnName = null;
    String sConjunction = null;
    boolean bFirstCol = true;
        
    // for all dbKeys, execute update with primary key
    DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance();
    
    TableMetadata table = dbEntry.getTableMetadata();

    // The statement is appended to the instance builder, so one instance is built once.
    this.dbEntry = dbEntry;
    
    sqlStmt.append("UPDATE ");
    sqlStmt.append(dbUtil.
                  getSQLName(dbEntry.getTableMetadata(), "t1", SQLStmtType.UPDATE));
    sqlStmt.append(" SET ");
        
    // Add all non-key columns. Columns without a supplied value are
    // reset to their default; non-nullable columns without default
    // and without a supplied value raise an exception.
    for (ColumnMetadata cm : table)
    {
      ColumnValue cv = dbEntry.getColumnValue(cm.getName());
      // Primary and foreign key columns are left out of SET even when supplied. Every other table
      // column appears, supplied or not.
      if (cm.isPrimaryKeyColumn() || cm.isForeignKeyColumn())
      {
        continue;
      }
      
      if (bFirstCol)
      {
        bFirstCol = false;
      }
      else
      {
        sqlStmt.append(", ");
      }
      
      // An unsupplied column is reset through dialect SQL and gets no parameter. If the column is
      // neither nullable nor defaulted, error 40023 is thrown with the builder partly filled.
      if (cv == null)
      {
        if (cm.isNullable() || cm.hasDefault())
        {
          sqlStmt.append(dbUtil.getSQLName(cm, "t1", SQLStmtType.UPDATE) + " = " + 
                         dbUtil.getResetToDefaultSQL(cm));
        }
        else
        {
          throw new UnresolvedException(40023);
        }
      }
      else
      {
      sqlStmt.append(dbUtil.getSQLName(cm, "t1", SQLStmtType.UPDATE) + " = ?");
      // Parameters follow placeholder order: supplied SET values in table column order, then key
      // values.
      params.add(cv.getDBValue());
      }
    }
       
    sqlStmt.append(" WHERE ");  
       
    bFirstCol = true;
    
    Iterator<String> it = dbEntry.getTableMetadata().primaryKeyColumnsIterator();
    
    while(it.hasNext())
    {
      keyColumnName = it.next();
      // Every primary key column must have a value in the entry, because getMetadata is called on
      // the result without a null check.
      ColumnValue cv = dbEntry.getColumnValue(keyColumnName);
      ColumnMetadata cmd = cv.getMetadata();
      sConjunction = (bFirstCol ? "" : " AND ");
      sqlStmt.append(sConjunction); 
      bFirstCol = false;
      sqlStmt.append(dbUtil
                         .getSQLName(cmd, "t1", SQLStmtType.UPDATE) + " = ?");
      params.add(cv.getDBValue());  // add existing value of PK as parameter
    }
    
    sqlStmt.append(dbUtil.addSQLTerminator());
  }
  
  /**
   * Accessor for the dbEntry field
   * 
   * @return dbEntry
   */
  @Override
  public DBEntry getDBEntry()
  {
    return dbEntry;
  }
}

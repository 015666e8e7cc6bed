package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The MergeEntry class implements the IDBRequest interface 
 * in OData v1, v2 style MERGE processing to update a data entry.
 */
public class MergeEntry implements IDBRequest
{
  /**
   * List with the SET clause parameter values in UPDATE statement
   */
  private List<DBValue<?>> params = new LinkedList<DBValue<?>>();
  
  /**
   * Holds the UPDATE statement to MERGE content of the given dbEntry
   */
  private StringBuilder sqlStmt = new StringBuilder();
  
  /**
   * Entity which holds the properties to MERGE into
   */
  private DBEntry dbEntry =  null;
  
  
  /**
   * Default constructor
   */
  public MergeEntry() {}
  
  /**
   * Executes the MERGE UPDATE statement for the dbEntry
   * @param Connection to be used for the statement execution
   * 
   * @throws  UnresolvedException
   */
  @Override
  public void execute(Connection conn) throws UnresolvedException
  {
    // sqlStmt is null when buildSqlStmt found no non-key columns. Nothing runs then, not even the
    // before/after hooks.
    if (sqlStmt != null)
    {
      DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance();      
      try
      {
        dbUtil.beforeModify(conn, dbEntry, sqlStmt, SQLStmtType.UPDATE);
        // Rendered only after beforeModify, which receives the builder itself.
        String sql = sqlStmt.toString();
        ProducerLogger.debug(40017, sql);
        JDBCSource.execStatement(conn, sql, params.iterator());
        // Runs only if the UPDATE succeeded. SQL errors from any step are rethrown in interpreted
        // form.
        dbUtil.afterModify(conn, dbEntry, SQLStmtType.UPDATE);
        
      }
      catch (SQLException e)
      {
        throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
      }
    }    
  }

  
  /**
   * Builds the MERGE SQL statement for the DBEntry certain 
   * contentainer. 
   * An Entity with only key properties produces no statement and
   * nothing is executed for it.
   * 
   * @param DBEntry
   */
  @Override
  public void buildSqlStmt(DBEntry dbEntry)
  {
    String keyColumnName = null;
    String sConjunction = null;
    boolean bFirstCol = true;
    
   //for all dbKeys, execute update with primary key 
    DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance();
    
    // The statement is appended to the instance builder, so one instance is built once.
    this.dbEntry = dbEntry;
    
    sqlStmt.append("UPDATE ");
    sqlStmt.append(dbUtil.
                  getSQLName(dbEntry.getTableMetadata(), "t1", SQLStmtType.UPDATE));
    sqlStmt.append(" SET ");
    
    //Add all the supplied non-key columns
    for (ColumnValue cv: dbEntry)
    {
      ColumnMetadata cmd = cv.getMetadata();
      // Only columns supplied in the entry and not part of the key go into SET. Parameters follow
      // placeholder order: SET values first, then key values.
      if (! cmd.isPrimaryKeyColumn())
      {
        if (bFirstCol)
        {
          bFirstCol = false;
        }
        else
        {
          sqlStmt.append(", ");
        }
          
        sqlStmt.append(dbUtil
                       .getSQLName(cmd, "t1", SQLStmtType.UPDATE) + " = ?");
        params.add(cv.getDBValue()); 
      }
    }
    
    //If there are no non-key columns, then there would be no update statement
    if (bFirstCol)
    {
      // No SET column was added, so params is still empty. A null builder tells execute to skip.
      sqlStmt = null;
      return;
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
  * @return dbEntry
  */
  @Override
  public DBEntry getDBEntry()
  {
    return dbEntry;
  }
}

package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Transaction for deleting a single row from a single table.
 * 
 */
public class DeleteEntry implements IDBRequest {
	private List<DBValue<?>> params = new LinkedList<DBValue<?>>();
	private StringBuilder sqlStmt = new StringBuilder();
	private DBEntry dbEntry = null;
	
	/**
	 * Executes the DELETE transaction on a JDBC connection.
	 * 
	 * @param conn the database connection
	 * @throws UnresolvedException
	 */
	public void execute(Connection conn) throws UnresolvedException {
		DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance();

		try {
			// The hook receives the statement builder, so the SQL text is read only after it
			// returns.
			dbUtil.beforeModify(conn, this.dbEntry, this.sqlStmt, SQLStmtType.DELETE);
			String sql = this.sqlStmt.toString();
			ProducerLogger.debug(40017, sql);
			JDBCSource.execStatement(conn, sql, this.params.iterator());
			dbUtil.afterModify(conn, this.dbEntry, SQLStmtType.DELETE);
		} catch (SQLException e) {
			// Every SQLException, including one from the hooks, leaves as the interpreted
			// UnresolvedException.
			throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
		}
	}
	
	/**
	 * Builds the appropriate SQL delete statement, matching the row by 
	 * its primary key columns.
	 */
	public void buildSqlStmt(DBEntry dbEntry) {
		String columnName = null;
		boolean addAnd = false;
		DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance();

		this.dbEntry = dbEntry;
		this.sqlStmt.append("DELETE FROM ");
		this.sqlStmt.append(dbUtil.getSQLName(dbEntry.getTableMetadata(), "t1", 
				SQLStmtType.DELETE));
		this.sqlStmt.append(" WHERE ");
		// Only primary key columns go into the WHERE clause, and each value is added in the same
		// order as its placeholder.
		for (ColumnValue cv : this.dbEntry) {
			ColumnMetadata col = cv.getMetadata();
			if (col.isPrimaryKeyColumn()) {
				if (addAnd) {
					this.sqlStmt.append(" AND ");
				} else {
					addAnd = true;
				}
				
				columnName = dbUtil.getSQLName(col, "t1", SQLStmtType.DELETE);
				
				this.sqlStmt.append(columnName + " = ?");
				this.params.add(cv.getDBValue());
			}
		}
		this.sqlStmt.append(dbUtil.addSQLTerminator());
	}

	/* (non-Javadoc)
	 * @see com.sybase.odata.producer.database.IDBRequest#getDBEntry()
	 */
	@Override
	public DBEntry getDBEntry() {
		return this.dbEntry;
	}
}

/*
 * Confirms that one row exists by counting the rows that match the entry's primary key values.
 * buildSqlStmt must run before execute, since it fills the shared SQL text and parameter list;
 * execute then runs the count, raises error 40001 when nothing matched and hands SQL errors to the
 * runtime's exception interpreter.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
 * Transaction which confirms the existence of a single row from a single 
 * table.
 * 
 */
public class EntryExistsRequest implements IDBRequest {
	/**
	 * Values are added in the same order as their "?" placeholders, so binding by iterator order
	 * lines them up.
	 */
	private List<DBValue<?>> params = new LinkedList<DBValue<?>>();
	private StringBuilder sqlStmt = new StringBuilder();
	private DBEntry dbEntry = null;
	
	/**
	 * Executes the SELECT .. COUNT(*) .. transaction on a JDBC connection.
	 * 
	 * @param conn the database connection
	 * @throws UnresolvedException
	 */
	public void execute(Connection conn) throws UnresolvedException {
		long rowCount = 0L;
		
		String sql = this.sqlStmt.toString();

		ProducerLogger.debug(40017, sql);
		try {
			rowCount = JDBCSource.execCount(conn, sql, this.params.iterator());
			// A zero count means no row has these key values.
			if (rowCount == 0) {
				throw new UnresolvedException(40001);
			}
		} catch (SQLException e) {
			throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
		}
	}
	
	/**
	 * Builds the appropriate SQL SELECT .. COUNT(*) .. statement. 
	 */
	public void buildSqlStmt(DBEntry dbEntry) {
		String columnName = null;
		boolean addAnd = false;
		DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance();

		this.dbEntry = dbEntry;
		this.sqlStmt.append("SELECT COUNT(*) FROM ");
		this.sqlStmt.append(dbUtil.getSQLName(dbEntry.getTableMetadata(), "t1", 
				SQLStmtType.SELECT));
		this.sqlStmt.append(" WHERE ");
		for (ColumnValue cv : this.dbEntry) {
			ColumnMetadata col = cv.getMetadata();
			if (col.isPrimaryKeyColumn()) {
				// Puts " AND " only between criteria, so two key columns give "k1 = ? AND k2 = ?".
				if (addAnd) {
					this.sqlStmt.append(" AND ");
				} else {
					addAnd = true;
				}
				
				columnName = dbUtil.getSQLName(col, "t1", SQLStmtType.SELECT);
				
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

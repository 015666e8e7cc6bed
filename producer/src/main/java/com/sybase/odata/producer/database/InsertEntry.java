package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Transaction for entering a single row into a single table.
 * 
 */
public class InsertEntry implements IDBRequest {
	private List<DBValue<?>> params = new LinkedList<DBValue<?>>();
	private StringBuilder sqlStmt = new StringBuilder();
	private DBEntry dbEntry = null;
	
	/**
	 * Executes the INSERT transaction on a JDBC connection.
	 * 
	 * @param conn the database connection
	 * @throws UnresolvedException
	 */
	public void execute(Connection conn) throws UnresolvedException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<DBValue<?>> colVals = null;
		Iterator<DBValue<?>> ci = null;
		Iterator<ColumnMetadata> icd = null;
		// Both the result columns and the values written back follow this table's column order.
		TableMetadata table = this.dbEntry.getTableMetadata();
		DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance();

		try {
			try {
				// The hook receives the statement builder, so the SQL text is read only after it
				// returns.
				dbUtil.beforeModify(conn, this.dbEntry, this.sqlStmt, SQLStmtType.INSERT);
				String sql = this.sqlStmt.toString();
				stmt = Fortify.checkedPrepareStatement(conn, sql);
				ProducerLogger.debug(40017, sql);
				JDBCSource.bindParameters(stmt, this.params.iterator());
				// A query is run rather than an update because the statement yields the inserted
				// row.
				rs = stmt.executeQuery();

				// the statement returns the inserted row; copy its values back into the entry
				rs.next();
				// The values come back in the table's column order. A second iterator over the
				// same metadata pairs each value with its column, so both must walk the same
				// order.
				colVals = JDBCSource.getValues(rs, table.iterator());
				ci = colVals.iterator();
				icd = table.iterator();
				while (ci.hasNext()) {
					this.dbEntry.setColumnValue(new ColumnValue(icd.next(), ci.next()));
				}
				dbUtil.afterModify(conn, this.dbEntry, SQLStmtType.INSERT);
			} finally {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			}
		} catch (SQLException e) {
			// A SQLException raised while closing is interpreted the same way.
			throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
		}
	}
	
	/**
	 * Builds the appropriate SQL insert statement. 
	 */
	public void buildSqlStmt(DBEntry dbEntry) {
		DBUtil dbUtil = DBRuntimeDelegate.getDBUtilInstance();
		this.dbEntry = dbEntry;

		// The shared builder fills both the statement and the parameter list, and parameters must
		// stay in placeholder order.
		dbUtil.buildInsert(dbEntry, this.sqlStmt, this.params);
	}

	/* (non-Javadoc)
	 * @see com.sybase.odata.producer.database.IDBRequest#getDBEntry()
	 */
	@Override
	public DBEntry getDBEntry() {
		return this.dbEntry;
	}
}

package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;

/**
 * Interface for local transactions.
 * 
 */
public interface IDBRequest {
	/**
	 * Executes the transaction on a JDBC connection.
	 * 
	 * @param conn the database connection
	 * @throws UnresolvedException
	 */
	public abstract void execute(Connection conn) throws UnresolvedException;
	
	/**
	 * Builds the appropriate SQL statement and parameters.
	 * 
	 * @param dbEntry the database entry to build the transaction
	 */
	public abstract void buildSqlStmt(DBEntry dbEntry) throws UnresolvedException;
	
	/**
	 * Gets the db entry referenced in the transaction.
	 * 
	 * @return the entry on which the transaction is being performed upon
	 */
	public abstract DBEntry getDBEntry();
}

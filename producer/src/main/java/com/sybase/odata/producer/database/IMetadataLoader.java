package com.sybase.odata.producer.database;

import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Builds the Metadata for a model over an open connection. Database errors reach the caller as
 * SQLException.
 */
public interface IMetadataLoader {
	/**
	 * Loads the metadata using the provided model.
	 * 
	 * @param conn
	 * @param model
	 * @return
	 * @throws SQLException
	 * @throws UnresolvedException
	 */
	public Metadata loadMetadata(Connection conn, Model model) 
			throws SQLException, UnresolvedException;
}

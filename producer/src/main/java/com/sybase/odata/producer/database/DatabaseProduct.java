package com.sybase.odata.producer.database;

/**
 * Enumeration of the supported databases
 */
public enum DatabaseProduct {
	/**
	 * Sybase Adaptive Server Anywhere / UltraLite
	 */
	SA,
	/**
	 * Sybase Adaptive Server Enterprise
	 */
	ASE
};

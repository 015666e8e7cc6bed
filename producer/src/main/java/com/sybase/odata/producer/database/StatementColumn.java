package com.sybase.odata.producer.database;

/**
 * Database column metadata representation for SELECT, DELETE and UPDATE statements
 */

public class StatementColumn 
{
	/**
	 * Pairs a column with the alias used to qualify its name in generated SQL.
	 */
	private ColumnMetadata metadata;
	private String tableAlias;

	public StatementColumn(ColumnMetadata metadata, String tableAlias)
	{
		this.metadata = metadata;
		this.tableAlias = tableAlias;
	}

	public String getTableAlias()
	{
		return this.tableAlias;
	}

	public ColumnMetadata getColumnMetadata()
	{
		return metadata;
	}
}

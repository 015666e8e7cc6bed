/*
 * Identifies a unique constraint by a numeric ID and keeps its column names in the order they were
 * added.
 */
package com.sybase.odata.producer.database;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Database table column unique constraint.
 */

public class UniqueConstraint
{
	private long id;
	private List<String> columns;
	
	public UniqueConstraint(long id)
	{
		this.id = id;
		this.columns = new LinkedList<String>();
	}
	
	public long getID()
	{
		return id;
	}
	
	public void addColumn(String columnName)
	{
		// Duplicates are not checked, so a name added twice appears twice.
		columns.add(columnName);
	}
	
	public Iterator<String> getColumns()
	{
		return columns.iterator();
	}

}

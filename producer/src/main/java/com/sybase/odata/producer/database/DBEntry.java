/*
 * Holds one row as column values keyed by column name, plus named lists of related rows. Setting a
 * column whose name already exists replaces the earlier value. Related lists are created on demand
 * by addRelatedEntry, or ahead of time by createRelated so that a name maps to an empty list.
 */
package com.sybase.odata.producer.database;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/*
 * values including the key and columns associated with a DBEntry. This
 * class is used to hold information about a database row read from a
 * query.
 */
public class DBEntry implements Iterable<ColumnValue>{
	
	private TableMetadata metadata = null;
	/**
	 * Keyed by ColumnValue.getName(), which is the column metadata's name.
	 */
	private Map<String, ColumnValue> columnValues = null;
	
	//Related entries
	private Map<String, List<DBEntry>> related;

	public DBEntry(TableMetadata metadata){
		this.metadata = metadata;
		this.columnValues = new HashMap<String, ColumnValue>();
		this.related = new HashMap<String, List<DBEntry>>();
	}
	
	public TableMetadata getTableMetadata(){
	    return metadata;
	}
	
    public void setColumnValue(ColumnValue value){
        this.columnValues.put(value.getName(), value);
    }
    
	public ColumnValue getColumnValue(String columnName){
		return this.columnValues.get(columnName);
	}
	
	/**
	 * Walks the HashMap values, so the column order is not defined and need not match the table's
	 * column order.
	 */
	@Override
	public Iterator<ColumnValue> iterator() {;
		return this.columnValues.values().iterator();
	}

	public boolean containsColumnValue(String columnName){
		return this.columnValues.containsKey(columnName);
	}
	
	public int getNumColumnValues(){
		return this.columnValues.size();
	}
	
	/**
	 * An existing list is left untouched, so calling this repeatedly does not drop entries.
	 */
	public void createRelated(String relatedName){
		if(this.related.get(relatedName) == null){
			this.related.put(relatedName, new LinkedList<DBEntry>());
		}
	}
	
	public void addRelatedEntry(String relatedName, DBEntry entry){
		List<DBEntry> rel = this.related.get(relatedName);
		if(rel == null){
			rel = new LinkedList<DBEntry>();
			this.related.put(relatedName, rel);
		}
		rel.add(entry);
	}
	
	/**
	 * Returns null for a name never created or added, but an empty iterator after createRelated
	 * alone.
	 */
	public Iterator<DBEntry> getRelatedEntries(String relatedName){
		Iterator<DBEntry> it = null;
		List<DBEntry> rel = this.related.get(relatedName);
		if(rel != null){
			it = rel.iterator();
		}
		return it;
	}
	
	/**
	 * Yields only the lists, without their relation names, in HashMap order.
	 */
	public Iterator<List<DBEntry>> getRelatedEntries(){
		return this.related.values().iterator();
	}
}

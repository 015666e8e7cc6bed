/*
 * Pairs one column's metadata with its value. The name comes from the metadata, and equality
 * checks delegate to DBValue.valueEquals.
 */
package com.sybase.odata.producer.database;

public class ColumnValue {

	private ColumnMetadata metadata;
	private DBValue<?> dbValue;
	
	public ColumnValue(ColumnMetadata metadata, DBValue<?> dbValue){
		this.metadata = metadata;
		this.dbValue = dbValue;
	}
	
	public String getName(){
		return metadata.getName();
	}
	
	public DBValue<?> getDBValue(){
		return dbValue;
	}
	
	public ColumnMetadata getMetadata(){
		return metadata;
	}
	
	/**
	 * Returns false for a null argument. Only the DBValues are compared, not the metadata, and
	 * this.dbValue must not be null.
	 */
	public boolean valueEquals(ColumnValue value){
		boolean equal = false;
		if(value != null){
			equal = this.dbValue.valueEquals(value.dbValue);
		}
		return equal;
	}
}

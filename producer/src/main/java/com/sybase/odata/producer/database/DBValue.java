package com.sybase.odata.producer.database;

import java.util.Arrays;

/**
 * Holds weakly typed data coming from the database.
 */
public class DBValue<T> {
	private T value;
	private DBType type;
	
	/**
	 * Constructor.
	 * 
	 * @param type
	 * @param value
	 */
	public DBValue(DBType type, T value) {
		this.value = value;
		this.type = type;
	}
	
	/**
	 * @return the database value that is being held
	 */
	public T getValue() {
		return this.value;
	}
	
	/**
	 * @return <tt>true</tt> if the database value being held is a SQL NULL
	 */
	public boolean isNull() {
		return this.value == null;
	}
	
	/**
	 * @return the type of the database value being held
	 */
	public DBType getType() {
		return this.type;
	}
	
	/**
	 * Determines whether this value is equal to the other.  Two values are 
	 * equal if they hold the same type and value.
	 * 
	 * @param value the value to compare
	 * @return true if the values are equal
	 */
	public boolean valueEquals(DBValue<?> value) {
		boolean equal = false;
		
		if ((value != null) && (type == value.type)) {
			// Two SQL NULLs of the same type count as equal here, unlike SQL comparison, where
			// NULL never equals NULL.
			if (this.value == null) {
				equal = (value.value == null);
			} else if (value.value == null) {
				equal = false;
			} else if (isBinary()) {
				equal = Arrays.equals((byte[])this.value, (byte[])value.value);
			} else {
				equal = this.value.equals(value.value);
			}
		}
		
		return equal;
	}
	
	/**
	 * Only these five types are held as byte arrays; all others use equals.
	 */
	private boolean isBinary() {
		boolean binary = false;
		
		switch (this.type) {
		case BINARY:
		case LONG_BINARY:
		case VARBINARY:
		case VARBIT:
		case LONG_VARBIT:
			binary = true;
			break;
		default:
			break;
		}
		
		return binary;
	}
}

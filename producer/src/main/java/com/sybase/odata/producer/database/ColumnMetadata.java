/*
 * Describes one database column: its name, DBType, nullability, key and identity flags, default
 * value, length, character and numeric attributes, and collation. Instances have no setters, and
 * because the constructor is protected, code outside the package and its subclasses gets them
 * through the nested builder. The builder takes the basic attributes up front and normalizes the
 * maximum length by type. Package code then marks key and identity flags, and build() creates the
 * object once and caches it, so every flag must be set before the first build() call.
 */
package com.sybase.odata.producer.database;

public class ColumnMetadata {

	private String columnName;
	private DBType type;
	private boolean isPrimaryKeyColumn;
	private boolean isForeignKeyColumn;
	private boolean isIdentityColumn;
	private String defaultVal;
	private boolean isNullable;
	/**
	 * Null for fixed-size types and Long.MAX_VALUE for large-object types; any other type keeps
	 * the length given to the builder.
	 */
	private Long maxLength;
	private boolean unicode;
	private boolean fixedLength;
	private Integer precision;
	private Integer scale;
    private String collation;
	
	/**
	 * Protected so that instances come from ColumnMetadataBuilder.build() or from subclasses
	 * rather than from arbitrary callers.
	 */
	protected ColumnMetadata(String columnName, DBType type, boolean isNullable, boolean isPrimaryKeyColumn, 
			boolean isForeignKeyColumn, boolean isIdentityColumn, String defaultVal, Long maxLength,
			boolean unicode, boolean fixedLength, Integer precision, Integer scale, String collation) {
        this.columnName = columnName;
        this.type = type;
        this.isPrimaryKeyColumn = isPrimaryKeyColumn;
        this.isForeignKeyColumn = isForeignKeyColumn;
        this.isIdentityColumn = isIdentityColumn;
        this.defaultVal = defaultVal;
        this.isNullable = isNullable;
        this.maxLength = maxLength;
        this.unicode = unicode;
        this.fixedLength = fixedLength;
        this.precision = precision;
        this.scale = scale;
        this.collation = collation;
    }
	
	public final String getName(){
	    return columnName;
	}
	
	public final DBType getType(){
	    return type;
	}
	
	public final boolean isNullable(){
	    return isNullable;
	}
	
	/**
	 * True whenever a default string was supplied, whatever its content; only null means no
	 * default.
	 */
	public final boolean hasDefault(){
	    return defaultVal != null ? true : false;
	}
	
	public String getDefault(){
	    return defaultVal;
	}
	
	public final boolean isPrimaryKeyColumn(){
	    return isPrimaryKeyColumn;
	}
	
	public final boolean isForeignKeyColumn(){
	    return isForeignKeyColumn;
	}

	public boolean isIdentityColumn() {
		return isIdentityColumn;
	}

	public String getCollation() {
		return collation;
	}

	public final Long getMaxLength() {
		return maxLength;
	}

	public final boolean getUnicode() {
		return unicode;
	}

	public final boolean getFixedLength() {
		return fixedLength;
	}

	public final Integer getPrecision() {
		return precision;
	}

	public final Integer getScale() {
		return scale;
	}

	/**
	 * Collects column attributes; the primary key, foreign key and identity flags start false and
	 * can only be changed through package-private setters.
	 */
	public static class ColumnMetadataBuilder{

		private String columnName;
		private DBType type;
		private boolean isPrimaryKeyColumn;
		private boolean isForeignKeyColumn;
		private boolean isIdentityColumn;
		/**
		 * Holds the instance made by the first build(); once set, later setter calls no longer
		 * affect what build() returns.
		 */
		private ColumnMetadata colMetadata;
        private String defaultVal;
        private boolean isNullable;
        private Long maxLength;
        private boolean unicode;
        private boolean fixedLength;
        private Integer precision;
        private Integer scale;
        private String collation;
        
        /**
         * The maxLength argument can be overridden here, because adjustMaxLength runs after type
         * is assigned. For example, INTEGER with 4 becomes null and LONG_VARCHAR with 100 becomes
         * Long.MAX_VALUE. A null type makes the switch throw NullPointerException.
         */
        public ColumnMetadataBuilder(String columnName, DBType type, boolean isNullable,
        						     String defaultVal, Long maxLength, boolean unicode,
        						     boolean fixedLength, Integer precision, Integer scale, String collation){
        	this.columnName = columnName;
        	this.type = type;
        	this.isNullable = isNullable;
        	this.maxLength = maxLength;
        	this.unicode = unicode;
        	this.fixedLength = fixedLength;
        	this.isPrimaryKeyColumn = false;
        	this.isForeignKeyColumn = false; 
        	this.isIdentityColumn = false;
        	this.colMetadata = null;
        	this.precision = precision;
        	this.scale = scale;
        	this.collation = collation;
        	adjustMaxLength();
   			this.defaultVal = defaultVal;
        }

        /**
         * The first call constructs the object from the current field values; each later call
         * returns that same instance unchanged.
         */
        public ColumnMetadata build(){
            if (colMetadata == null) {
                colMetadata = new ColumnMetadata(columnName, type, isNullable, isPrimaryKeyColumn, 
                								 isForeignKeyColumn, isIdentityColumn, defaultVal,
                								 maxLength, unicode, fixedLength, precision, scale, collation);
            }
            return colMetadata;
        }

        public String getName(){
            return columnName;
        }
        
        /**
         * Marking a column as primary key also forces it to be non-nullable. Clearing the flag
         * afterwards does not restore the original nullability.
         */
        void setIsPrimaryKeyColumn(boolean isPrimaryKeyColumn){
            this.isPrimaryKeyColumn = isPrimaryKeyColumn;
            if(isPrimaryKeyColumn) {this.isNullable = false;}
        }

        void setIsForeignKeyColumn(boolean isForeignKeyColumn){
            this.isForeignKeyColumn = isForeignKeyColumn;
        }

        void setIsIdentityColumn(boolean isIdentityColumn){
        	this.isIdentityColumn = isIdentityColumn;
        }
        
        private void adjustMaxLength(){
        	/* 
        	 * Set the maxLength based on column data type. Fixed-size types get
        	 * no maxLength; large object types get Long.MAX_VALUE.
        	 */
        	switch(type){
            case BIT:
    		case BIGINT:
    		case BOOLEAN:
    		case DATE:
    		case DATETIME:
    		case DECIMAL:
    		case DOUBLE:
    		case FLOAT:
    		case INTEGER:
    		case NULL:
    		case NUMERIC:
    		case ROWID:
    		case SMALL_INT: 
    		case TIME:
    		case TIMESTAMP:
    		case TIMESTAMP_ZONE:    
    		case TINY_INT:
    		case UNSIGNED_BIGINT:
    		case UNSIGNED_INT:
    		case UNSIGNED_SMALL_INT:
            case UUID:
            	this.maxLength = null;
            	break;
            case LONG_BINARY:
            case LONG_NVARCHAR:
            case LONG_VARBIT:
            case LONG_VARCHAR: 
        	case ST_GEOMETRY:
            case XML:
            	this.maxLength = Long.MAX_VALUE;
            	break;
            // Types not listed, such as variable-length character or binary types, keep the
            // caller's maxLength.
            default:
            	break;
        	}
        }
	}
}

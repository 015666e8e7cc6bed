package com.sybase.odata.producer.database;

/**
 * A database foreign key column mapping.
 */
public class ForeignKeyColumn {
	private ColumnMetadata toColumn;
	private ColumnMetadata fromColumn;

	/**
	 * Arguments come from-column first, the reverse of the field order.
	 */
	protected ForeignKeyColumn(ColumnMetadata fromColumn, ColumnMetadata toColumn) {
		this.fromColumn = fromColumn;
		this.toColumn = toColumn;
	}
	
	/**
	 * Gets the column that participates in the foreign key relationship.
	 * 
	 * @return The query column
	 */
	public ColumnMetadata getToColumn() {
		return this.toColumn;
	}

	/**
	 * Gets the column that defines the foreign key.
	 * 
	 * @return The source column
	 */
	public ColumnMetadata getFromColumn() {
		return this.fromColumn;
	}

	/**
	 * Builds a <tt>ForeignKeyColumn</tt> using a Builder pattern.
	 */
	public static class ForeignKeyColumnBuilder {
		private ColumnMetadata.ColumnMetadataBuilder toColumn;
		private ColumnMetadata.ColumnMetadataBuilder fromColumn;
		private ForeignKeyColumn fkeyCol;
		
		/**
		 * Constructor
		 * 
		 * @param fromColumn
		 * @param toColumn
		 */
		public ForeignKeyColumnBuilder(ColumnMetadata.ColumnMetadataBuilder fromColumn, 
				ColumnMetadata.ColumnMetadataBuilder toColumn) {
			this.fromColumn = fromColumn;
			this.toColumn = toColumn;
			this.fkeyCol = null;
		}

		/**
		 * Builds the foreign key column.
		 * 
		 * @return the new foreign key column
		 */
		public ForeignKeyColumn build() {
			// The first call builds both columns and caches the result. Later calls return that
			// same instance, so changes made to the column builders afterwards are not seen.
			if (null == this.fkeyCol) {
				this.fkeyCol = new ForeignKeyColumn(this.fromColumn.build(), 
						this.toColumn.build());
			}
			return this.fkeyCol;
		}
	}
}

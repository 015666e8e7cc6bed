package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.UnresolvedException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * A criteria used when joining two tables.  The join is comprised of two 
 * tables, with each column pair in the list forming an '=' 
 * criteria.
 */
public class ForeignKeyMetadata {
	private String fkeyName;
	private String exportedName;
	private TableMetadata toTable;
	private TableMetadata fromTable;
	private List<ForeignKeyColumn> fkeyColumns;
	private boolean isNullable;
	private boolean isSelfReference;
	private boolean isUnique;
	
	protected ForeignKeyMetadata(String fkeyName, String exportedName,
			TableMetadata toTable, TableMetadata fromTable, 
			List<ForeignKeyColumn> fkeyColumns, boolean nullable, boolean isSelfReference,
			boolean isUnique) {
		this.fkeyName = fkeyName;
		this.exportedName = exportedName;
		this.fromTable = fromTable;
		this.toTable = toTable;
		this.fkeyColumns = fkeyColumns;
		this.isNullable = nullable;
		this.isSelfReference = isSelfReference;
		this.isUnique = isUnique;
	}
	
	/**
	 * Gets the database table of the join that is the source table, more 
	 * akin to the "parent" table of the join association
	 * 
	 * @return The <tt>TableMetadata</tt> object
	 */
	public final TableMetadata getToTable() {
		return this.toTable;
	}

	/**
	 * Gets the database table of the join that is the target table, more 
	 * akin to the "child" table of the join association.
	 * 
	 * @return The <tt>TableMetadata</tt> object
	 */
	public final TableMetadata getFromTable() {
		return this.fromTable;
	}

	/**
	 * Gets the name of the foreign key at the database level.  
	 * 
	 * @return the name of the foreign key
	 */
	public final String getForeignKeyName() {
		return this.fkeyName;
	}
	
	/**
	 * Gets the OData level name of the foreign key.  At time of creation, 
	 * will default to the fromTable of the foreign key relationship.
	 * 
	 * @return
	 */
	public final String getExportedName() {
		return this.exportedName;
	}
	
	/**
	 * Gets whether the foreign key columns are nullable
	 * @return <tt>true</tt> if the foreign key columns are nullable
	 */
	public final boolean getIsNullable() {
		return this.isNullable;
	}

	/**
	 * Gets whether the foreign key references the table itself
	 *  
	 * @return <tt>true</tt> if the foreign key is self-referential
	 */
	public final boolean getIsSelfReference() {
		return this.isSelfReference;
	}
	
	/**
	 * Gets whether the foreign key is one-to-one (unique);
	 * 
	 * @return <tt>true</tt> if the join is one-to-one
	 */
	public final boolean getIsUnique() {
		return this.isUnique;
	}
	
	/**
	 * Nullifies the foreign key columns of a data entry that uses this foreign key.
	 * 
	 * @param entry the db entry to be null'd
	 * @throws UnresolvedException
	 */
	public void unlinkEntries(DBEntry entry) throws UnresolvedException {
		ColumnMetadata fromColumn = null;
		ColumnValue entryVal = null;
		
		// Only a nullable key can be unlinked; otherwise 40015 reports the key name, table owner
		// and table name.
		if (!this.isNullable) {
			throw new UnresolvedException(40015, 
					this.fkeyName, this.fromTable.getOwner(), this.fromTable.getTableName());
		}
		
		for (ForeignKeyColumn fkeyCol : this.fkeyColumns) {
			fromColumn = fkeyCol.getFromColumn();
			entryVal = entry.getColumnValue(fromColumn.getName());
			// The entry must not already carry a value for a key column. Columns set before a
			// conflict stay set to NULL when 40003 is thrown.
			if (entryVal != null) {
				throw new UnresolvedException(40003);
			}
			entry.setColumnValue(new ColumnValue(fromColumn, 
					new DBValue<>(fromColumn.getType(), null)));
		}
	}
	
	/**
	 * Links two data entries using this foreign key.  The foreign key can either 
	 * be linked with source or target data entries.  
	 * 
	 * Primary key values are propagated based on the values in the <tt>toColumn</tt> 
	 * of the <tt>ForeignKeyColumn</tt> to the <tt>fromColumn</tt> of the 
	 * <tt>ForeignKeyColumn</tt>.
	 * 
	 * @param entry the db entry to be modified
	 * @param targetEntry the db entry (to target table) that determines the primary key
	 * @throws UnresolvedException
	 */
	public void linkEntries(DBEntry entry, DBEntry targetEntry) throws UnresolvedException {
		ColumnMetadata fromColumn = null;
		ColumnValue targetVal = null;
		ColumnValue entryVal = null;
		boolean foundVal = false;

		// Each pair copies the target's to-column value into the entry's from-column. A value
		// already in the entry must equal the target's, or 40003 is thrown.
		for (ForeignKeyColumn fkeyCol : this.fkeyColumns) {
			fromColumn = fkeyCol.getFromColumn();
			targetVal = targetEntry.getColumnValue(fkeyCol.getToColumn().getName());
			entryVal = entry.getColumnValue(fromColumn.getName());
			if (entryVal != null) {
				if (!entryVal.valueEquals(targetVal)) {
					throw new UnresolvedException(40003);
				}
				continue;
			}
			foundVal = true;
			entry.setColumnValue(new ColumnValue(fromColumn, targetVal.getDBValue()));
		}

		// At least one column must be newly set. An entry whose key columns all already match is
		// also rejected with 40003.
		if (!foundVal) {
			throw new UnresolvedException(40003);
		}
	}
	
	/**
	 * An <tt>Iterator</tt> over the <tt>ForeignKeyColumn</tt>'s used to
	 * define the foreign key columns.
	 * 
	 * @return A {@link Iterator Iterator} for the foreign key columns
	 */
	public final Iterator<ForeignKeyColumn> iterator() {
		return this.fkeyColumns.iterator();
	}

	/**
	 * A helper class for building a <tt>ForeignKeyMetadata</tt>.
	 */
	public static class ForeignKeyMetadataBuilder {
		private String fkeyName;
		private String exportedName;
		private TableMetadata.TableMetadataBuilder toTable;
		private TableMetadata.TableMetadataBuilder fromTable;
		private LinkedHashMap<String, ForeignKeyColumn.ForeignKeyColumnBuilder> fkeyColumns;
		private ForeignKeyMetadata fkey;
		private boolean isNullable;
		private boolean isUnique;
		
		/**
		 * Constructor
		 * 
		 * @param fkeyName The foreign key's name
		 * @param toTable Source table of the join
		 * @param fromTable Target table of the join
		 * @param isNullable Is the foreign key nullable
		 * @param isUnique Is the foreign key for a one-to-one join
		 */
		public ForeignKeyMetadataBuilder(String fkeyName, 
				TableMetadata.TableMetadataBuilder toTable, 
				TableMetadata.TableMetadataBuilder fromTable,
				boolean isNullable, boolean isUnique) {
			this.fkeyName = fkeyName;
			// The exported name defaults to the from table's OData name. setExportedName must be
			// called before build(), because the built key is cached.
			this.exportedName = fromTable.getODataName();
			this.toTable = toTable;
			this.fromTable = fromTable;
			this.fkeyColumns = new LinkedHashMap<String, 
					ForeignKeyColumn.ForeignKeyColumnBuilder>();
			this.fkey = null;
			this.isNullable = isNullable;
			this.isUnique = isUnique;
		}

		/**
		 * Builds the fully qualified foreign key.
		 * 
		 * @return The newly built fkey
		 */
		public ForeignKeyMetadata build() {
			boolean isSelfReference = false;
			List<ForeignKeyColumn> columnList = null;
						
			// The key is built once and cached. Later calls return it unchanged, including its
			// uniqueness and exported name.
			if (this.fkey == null) {
				columnList = new LinkedList<ForeignKeyColumn>();
				TableMetadata fromMetadata = this.fromTable.build();
				TableMetadata toMetadata = this.toTable.build();
				// The LinkedHashMap keeps the column pairs in the order they were added, so the
				// built key lists them in that order.
				for (ForeignKeyColumn.ForeignKeyColumnBuilder fkeyColBuilder : 
						this.fkeyColumns.values()) {
					columnList.add(fkeyColBuilder.build());
				}
				
				// the foreign key is unique if any unique constraint is fully covered by its columns
				if (!this.isUnique) {
					boolean isUnique;
					// Constraint columns are matched by name against the from-column names that
					// key the map. For example, with key columns {A, B, C}, a constraint on (A, B)
					// makes the key unique, but one on (A, D) does not. A constraint that lists no
					// columns counts as covered.
					Iterator<UniqueConstraint> uci = this.fromTable.getUniqueConstraints();
					while (uci.hasNext()) {
						isUnique = true;
						Iterator<String> ci = uci.next().getColumns();
						while (ci.hasNext()) {
							if (!this.fkeyColumns.containsKey(ci.next())) {
								isUnique = false;
								break;
							}
						}
						if (isUnique) {
							this.isUnique = true;
							break;
						}
					}
				}
				
				// Self-reference is decided by equal OData names, not by database table names.
				if (fromMetadata.getODataName().equals(toMetadata.getODataName())) {
					isSelfReference = true;
				}
				
				this.fkey = new ForeignKeyMetadata(this.fkeyName, this.exportedName, 
						toMetadata, fromMetadata, columnList, this.isNullable, 
						isSelfReference, this.isUnique);
			}

			return this.fkey;
		}
		
		/**
		 * Adds a foreign key column to the builder.
		 * 
		 * @param fromColumn Column of the source table
		 * @param toColumn Column of the target table
		 */
		public void addForeignKeyColumn(ColumnMetadata.ColumnMetadataBuilder fromColumn,
				ColumnMetadata.ColumnMetadataBuilder toColumn) {
			ForeignKeyColumn.ForeignKeyColumnBuilder fkeyColumnsBuilder = 
					new ForeignKeyColumn.ForeignKeyColumnBuilder(fromColumn, toColumn);
			// Pairs are keyed by from-column name. Adding the same from-column again replaces the
			// earlier pair but keeps its original position.
			this.fkeyColumns.put(fromColumn.getName(), fkeyColumnsBuilder);
			// flag the column as a foreign keyed column
			fromColumn.setIsForeignKeyColumn(true);
		}
		
		/**
		 * Gets the source table of the join
		 * 
		 * @return
		 */
		public TableMetadata.TableMetadataBuilder getToTable() {
			return this.toTable;
		}

		/**
		 * Gets the target table of the join
		 * 
		 * @return
		 */
		public TableMetadata.TableMetadataBuilder getFromTable() {
			return this.fromTable;
		}

		/**
		 * Sets the OData visible name for the foreign key.
		 * 
		 * @param exportedName
		 */
		public void setExportedName(String exportedName) {
			this.exportedName = exportedName;
		}

		/**
		 * Gets the DB level name of the foreign key.
		 * 
		 * @return
		 */
		public final String getForeignKeyName() {
			return this.fkeyName;
		}

		/**
		 * Gets the OData visible name of the foreign key
		 * 
		 * @return
		 */
		public final String getExportedName() {
			return this.exportedName;
		}
	}
}

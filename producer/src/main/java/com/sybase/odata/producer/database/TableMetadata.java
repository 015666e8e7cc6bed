/*
 * Holds a table's columns, primary-key column names, foreign keys and exported foreign keys (keys
 * of other tables that reference this one), each looked up by name, plus its OData name, owner,
 * table name and creatable flag. The nested TableMetadataBuilder collects column and foreign-key
 * builders. addForeignKey also registers each key on its target table's builder, which renames
 * exported names that clash. build() first renames exported keys whose names match an imported
 * key, then converts everything into a TableMetadata once and caches it. Unique constraints are
 * kept only on the builder.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.UnresolvedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The immutable table metadata class about a table.
 * Created by TableMetadataBuilder.
 */
public class TableMetadata implements Iterable<ColumnMetadata> 
{

	/**
	 * Keyed by the name each column builder reports through getName, in the order addColumn was
	 * called, since build fills a LinkedHashMap.
	 */
	private Map<String, ColumnMetadata> columns;
	private Set<String> primaryKeyColumns;
	/**
	 * After build both key maps are TreeMaps, so their iterators return entries in sorted name
	 * order.
	 */
	private Map<String, ForeignKeyMetadata> foreignKeys;
	private Map<String, ForeignKeyMetadata> exportedForeignKeys;
	private String odataName;
	private String ownerName;
	private String tableName;
	private boolean isCreatable;

	/**
	 * The maps are stored as given: build() fills them after this constructor runs, and the
	 * primary-key set is the builder's own set.
	 */
	protected TableMetadata(
					         LinkedHashMap<String, ColumnMetadata> columns,
					         LinkedHashSet<String> primaryKeyColumns,
					         TreeMap<String, ForeignKeyMetadata> foreignKeys,
					         TreeMap<String, ForeignKeyMetadata> exportedForeignKeys,
					         String odataName,
					         String tableName,
					         String ownerName,
					         boolean isCreatable) 
	{
		this.columns = columns;
		this.primaryKeyColumns = primaryKeyColumns;
		this.foreignKeys = foreignKeys;
		this.exportedForeignKeys = exportedForeignKeys;
		this.odataName = odataName;
		this.tableName = tableName;
		this.ownerName = ownerName;
		this.isCreatable = isCreatable;
	}

	public String getOwner() 
	{
		return ownerName;
	}
	
	public String getTableName() 
	{
		return tableName;
	}
	
	public final String getODataName() 
	{
		return odataName;
	}
	public final ColumnMetadata getColumn(String odataName)
	{
		// Returns null when no column has that key.
		return this.columns.get(odataName);
	}
	
	public final boolean contains(String odataName)
	{
		return this.columns.containsKey(odataName);
	}
	
	@Override
	public final Iterator<ColumnMetadata> iterator()
	{
		return this.columns.values().iterator();
	}
	
	public final Iterator<String> primaryKeyColumnsIterator()
	{
		return this.primaryKeyColumns.iterator();
	}
	
	public final boolean hasPrimaryKey()
	{
		return this.primaryKeyColumns.size() > 0;
	}
	
	public final boolean isPrimaryKeyColumn(String odataName)
	{
		return this.primaryKeyColumns.contains(odataName);
	}
	
	public final ForeignKeyMetadata getForeignKey(String odataName)
	{
		return this.foreignKeys.get(odataName);
	}
	
	public final Iterator<ForeignKeyMetadata> foreignKeysIterator() 
	{
		return this.foreignKeys.values().iterator();
	}
	
	public final Iterator<ForeignKeyMetadata> exportedForeignKeysIterator() 
	{
		return exportedForeignKeys.values().iterator();
	}
	
	public final ForeignKeyMetadata getExportedForeignKey(String odataName) 
	{
		return this.exportedForeignKeys.get(odataName);
	}

	public boolean isCreatable() 
	{
		return isCreatable;
	}
	
	int getNumberOfPrimaryKeyColumns()
	{
		return this.primaryKeyColumns.size();
	}
	
	public static class TableMetadataBuilder 
	{

		/**
		 * Column builders keyed by their names; they are converted to ColumnMetadata only in
		 * build().
		 */
		private Map<String, ColumnMetadata.ColumnMetadataBuilder> columns;
		private LinkedHashSet<String> primaryKeyColumns;
		private Map<String, ForeignKeyMetadata.ForeignKeyMetadataBuilder> foreignKeys;
		private Map<String, ForeignKeyMetadata.ForeignKeyMetadataBuilder> exportedForeignKeys;
		private String odataName;
		private String tableName;
		private String ownerName;
		private boolean isCreatable;
		private TableMetadata tMetadata;
		/**
		 * Exported names that have already collided once; any later exported key with such a name
		 * gets "_" and its foreign-key name appended.
		 */
		private Set<String> collisionAdjustments;
		private Map <Long, UniqueConstraint> uniqueConstraints;
		

		/**
		 * tableName starts equal to the given OData name, and no setter here changes it;
		 * isCreatable defaults to true.
		 */
		public TableMetadataBuilder(String odataName, String ownerName) 
		{
			this.columns = new LinkedHashMap<String, ColumnMetadata.ColumnMetadataBuilder>();
			this.primaryKeyColumns = new LinkedHashSet<String>();
			this.foreignKeys = new LinkedHashMap<String, ForeignKeyMetadata.ForeignKeyMetadataBuilder>();
			this.exportedForeignKeys = new LinkedHashMap<String, ForeignKeyMetadata.ForeignKeyMetadataBuilder>();
			this.odataName = odataName;
			this.tableName = odataName;
			this.ownerName = ownerName;
			this.isCreatable = true;
			tMetadata = null;
			collisionAdjustments = new HashSet<String>();
			uniqueConstraints = new HashMap<Long, UniqueConstraint>();
		}

		public TableMetadata build() 
		{
			// Only the first call builds; later calls return the cached object, so columns and
			// keys added afterwards are not reflected in it.
			if (this.tMetadata == null)
			{
				LinkedHashMap<String, ColumnMetadata> columnBuilder = null;
				TreeMap<String, ForeignKeyMetadata> foreignKeysBuilder = null;
				TreeMap<String, ForeignKeyMetadata> exportedForeignKeysBuilder = null;
				
				columnBuilder = new LinkedHashMap<String, ColumnMetadata>();
				foreignKeysBuilder = new TreeMap<String, ForeignKeyMetadata>();
				exportedForeignKeysBuilder = new TreeMap<String, ForeignKeyMetadata>();
	
				// The TableMetadata is created over empty maps that are filled below, which works
				// because it holds the same map references.
				this.tMetadata = new TableMetadata(
	
						columnBuilder,
						this.primaryKeyColumns,
						foreignKeysBuilder,
						exportedForeignKeysBuilder,
						this.odataName,
						this.tableName,
						this.ownerName,
						this.isCreatable);
	
				for (Map.Entry<String, ColumnMetadata.ColumnMetadataBuilder> entry : 
								    			this.columns.entrySet()) 
				{
					columnBuilder.put(entry.getKey(), entry.getValue().build());
				}
	
				/*
				 * Rename unique exported fk colliding with fk.
				 */
				for (String exportedName : new ArrayList<String>(this.exportedForeignKeys.keySet())) 
				{
					// Rechecks the new name against imported keys, since a prefixed name can
					// itself clash with one.
					while (this.foreignKeys.containsKey(exportedName)) 
					{
						ForeignKeyMetadata.ForeignKeyMetadataBuilder fkb = this.exportedForeignKeys.remove(exportedName);
						exportedName = "_" + exportedName;
						while (this.exportedForeignKeys.containsKey(exportedName)) 
						{
							exportedName = "_" + exportedName;
						}
						fkb.setExportedName(exportedName);
						this.exportedForeignKeys.put(exportedName, fkb);
					}
				}
	
				// Runs after the renaming, so every builder has had setExportedName applied before
				// it is built.
				for (Map.Entry<String, ForeignKeyMetadata.ForeignKeyMetadataBuilder> entry : 
								    			this.foreignKeys.entrySet()) 
				{
					foreignKeysBuilder.put(entry.getKey(), entry.getValue().build());
				}
	
				for (Map.Entry<String, ForeignKeyMetadata.ForeignKeyMetadataBuilder> entry : 
								   			this.exportedForeignKeys.entrySet()) 
				{
					exportedForeignKeysBuilder.put(entry.getKey(), entry.getValue().build());
				}
			}
			return this.tMetadata;
		}

		public String getODataName() 
		{
			return this.odataName;
		}

		public String getTableName() 
		{
			return tableName;
		}

		public String getOwner() 
		{
			return this.ownerName;
		}

		/**
		 * Tells if this table has a primary key.
		 * 
		 * @return false if the primary key relation is empty.
		 */
		public boolean hasPrimaryKey() 
		{
			return this.primaryKeyColumns.size() != 0;
		}

		public ForeignKeyMetadata.ForeignKeyMetadataBuilder getForeignKey(String name) 
		{
			return this.foreignKeys.get(name);
		}

		public boolean containsColumn(String name) 
		{
			return this.columns.containsKey(name);
		}

		public ColumnMetadata.ColumnMetadataBuilder getColumn(String name) 
		{
			return this.columns.get(name);
		}

		public void addColumn(ColumnMetadata.ColumnMetadataBuilder c) 
		{
			this.columns.put(c.getName(), c);
		}

		public void addForeignKey(ForeignKeyMetadata.ForeignKeyMetadataBuilder fk) 
		{
			this.foreignKeys.put(fk.getForeignKeyName(), fk);
			// The target table's builder also records the key as exported, so getToTable must not
			// return null; a repeated foreign-key name replaces the earlier entry in this table's
			// map.
			fk.getToTable().addExportedForeignKey(fk);
		}

		/**
		 * When an exported name clashes, both keys are renamed to name_fkName, and the name is
		 * remembered so later keys get the same suffix. For example, if FK_A and then FK_B are
		 * both exported as "Customer", FK_A is removed and re-added as "Customer_FK_A", FK_B
		 * becomes "Customer_FK_B", and a later FK_C becomes "Customer_FK_C".
		 */
		private void addExportedForeignKey(ForeignKeyMetadata.ForeignKeyMetadataBuilder fk) 
		{
			String exportedName = fk.getExportedName();

			/*
			 * First check to see if the name was previously called a colliding
			 * name and needs to be adjusted to an update to the old key and a
			 * new fk.
			 */
			ForeignKeyMetadata.ForeignKeyMetadataBuilder collisionFKMD = null;
			
			if (this.collisionAdjustments.contains(exportedName)) 
			{
				exportedName = exportedName + "_" + fk.getForeignKeyName();
				fk.setExportedName(exportedName);
			} 
			else 
			{
				collisionFKMD = this.exportedForeignKeys.get(exportedName);
				if (collisionFKMD != null) 
				{
					/*
					 * remove the old exported foreign key, and add it into the
					 * set indicating it needs to have the name changed.
					 */
					this.collisionAdjustments.add(exportedName);
					this.exportedForeignKeys.remove(exportedName);
					addExportedForeignKey(collisionFKMD);
					/*
					 * now adjust the current fk.
					 */
					exportedName = exportedName + "_" + fk.getForeignKeyName();
					fk.setExportedName(exportedName);
				}
			}
			// The adjusted name may already be taken. In that case the current key takes the slot,
			// and the displaced key is re-added recursively after the name is marked as colliding.
			collisionFKMD = this.exportedForeignKeys.get(exportedName);

			/*
			 * Put the new Exported FK or put the old one if renamed.
			 */
			this.exportedForeignKeys.put(exportedName, fk);

			if (collisionFKMD != null) 
			{
				this.collisionAdjustments.add(exportedName);
				addExportedForeignKey(collisionFKMD);

			}
		}

		/**
		 * The column must already have been added with addColumn; otherwise UnresolvedException
		 * 40014 is thrown with the owner, table and column name. Marking the same column twice
		 * leaves a single entry in first-added order.
		 */
		public void setPrimaryKeyColumn(String columnName) throws UnresolvedException 
		{
			ColumnMetadata.ColumnMetadataBuilder tcb = this.columns.get(columnName);

			if (tcb != null) 
			{
				tcb.setIsPrimaryKeyColumn(true);
				this.primaryKeyColumns.add(tcb.getName());
			} 
			else 
			{
				throw new UnresolvedException(40014,
											  	this.ownerName, 
											  	this.tableName,
											  	columnName);
			}
		}

		/**
		 * Same lookup and error as setPrimaryKeyColumn, but it only flags the column and leaves
		 * the primary-key set unchanged.
		 */
		public void setIdentityColumn(String columnName) throws UnresolvedException 
		{
			ColumnMetadata.ColumnMetadataBuilder tcb = this.columns.get(columnName);

			if (tcb != null)
			{
				tcb.setIsIdentityColumn(true);
			} 
			else 
			{
				throw new UnresolvedException(40014,
											  	this.ownerName, 
											  	this.tableName,
											  	columnName);
			}
		}

		/**
		 * Changes only the OData name; tableName keeps the value given to the constructor.
		 */
		public void setODataName(String name) 
		{
			this.odataName = name;
		}

		public void setIsCreatable(boolean isCreatable) 
		{
			this.isCreatable = isCreatable;
		}
		
		public void addUniqueConstraint(UniqueConstraint uc)
		{
			// A constraint whose ID is already present replaces the earlier one, and the HashMap
			// gives getUniqueConstraints no defined order.
			uniqueConstraints.put(uc.getID(), uc);
		}
		
		public UniqueConstraint getUniqueConstraint(long id)
		{
			return uniqueConstraints.get(id);
		}
		
		public Iterator<UniqueConstraint> getUniqueConstraints()
		{
			return uniqueConstraints.values().iterator();
		}
	}

}

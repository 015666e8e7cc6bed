package com.sybase.odata.producer.database;

import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.model.TableModel;
import com.sybase.odata.producer.util.UnresolvedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Root metadata instance which root table metadata instances.
 */
public class Metadata implements Iterable<TableMetadata>
{
  /**
   * Tables indexed by OData name
   */
  private Map<String, TableMetadata> tables;
  
  /**
   * Tables indexed by owner and SQL table name  
   */
  private Map<String, Map<String, TableMetadata>> sqlTables;

  /**
   * Both maps are stored as given, not copied.
   */
  protected Metadata(
    Map<String, TableMetadata> tables,
    Map<String, Map<String, TableMetadata>> sqlTables)
  {
    this.tables = tables;
    this.sqlTables = sqlTables;
  }
  
  /**
   * @param collName OData entry collection name
   * @return TableMetadata object or null if not found
   */
  public TableMetadata getTable(String collName)
  {
    return tables.get(collName);
  }
  
  /**
   * @param owner database table owner name
   * @param sqlName database table name
   * @return TableMetadata object or null if not found
   */
  public TableMetadata getTable(String owner, String sqlName)
  {
    TableMetadata result = null;
    // An unknown owner and an unknown table name both give null.
    Map<String, TableMetadata> mtm = sqlTables.get(owner);
    if (mtm != null)
      result = mtm.get(sqlName);
    
    return result;
  }

  /**
   * @return TableMetadata object iterator
   */
  @Override
  public Iterator<TableMetadata> iterator()
  {
    // Iteration follows the order of the tables map, which build fills as a LinkedHashMap in
    // builder order.
    return tables.values().iterator();
  }
  
  /**
   * Builds a Metadata instance.
   * 
   * The result Metadata instance is retrievable in multiple forms for
   * convenience.
   *
   * @see Metadata
   */
  public static class MetadataBuilder implements Iterable<TableMetadata.TableMetadataBuilder>
  {
    /**
     * All registered TableMetadataBuilder objects per OData table name (collection name)
     * LinkedHashMap is used to put an order in the serialization of metadata. 
     */
    private Map<String, TableMetadata.TableMetadataBuilder> tables;
    
    /**
     * Tables indexed by owner and SQL table name
     */
    private Map<String, Map<String, TableMetadata.TableMetadataBuilder>> sqlTables;

    /**
     * Table collections names which have name collision with the 
     * table names used by database tables.
     */
    private Set<String> collisionAdjustments;
    
    /**
     * Cached result of build. It stays null until the first build.
     */
    private Metadata metadata;
    private Model model;

    public MetadataBuilder(Model model)
    {
      tables = new LinkedHashMap<String, TableMetadata.TableMetadataBuilder>();
      sqlTables = new HashMap<String, Map<String, TableMetadata.TableMetadataBuilder>>();
      collisionAdjustments = new HashSet<String>();
      metadata = null;
      
      this.model = model;
    }

    /**
     * Returns a @Metadata based on this instance as the definition of the OData metadata schema.
     * The result is cached and returned in following calls.
     *
     * @return a Metadata object encoding the content of added tables
     * @throws UnresolvedException if the configured metadata model cannot be applied successfully
     */
    public Metadata build() throws UnresolvedException
    {
      // Only the first call builds. Tables added afterwards are not reflected in the cached
      // result.
      if (metadata == null)
      {
        Map<String, TableMetadata> newTables;
        Map<String, Map<String, TableMetadata>> newSqlTables;
        
        newTables = new LinkedHashMap<String, TableMetadata>();
        newSqlTables = new LinkedHashMap<String, Map<String, TableMetadata>>();
                
        // Update table model information from model configuration.
        if (model != null)
        {
          // Runs before any table is built, so key columns taken from the model are part of each
          // built TableMetadata.
          for (Map.Entry<String, TableMetadata.TableMetadataBuilder> e: tables.entrySet())
          {
            TableMetadata.TableMetadataBuilder tableBuilder = e.getValue();

            // Set missing primary keys.

            TableModel tm = model.getTable(tableBuilder.getOwner(), tableBuilder.getTableName());
                      
            // Model key columns only fill in tables that have no primary key. Declared keys are
            // never overridden.
            if (!tableBuilder.hasPrimaryKey() && tm != null && tm.getKeyColumns() != null)
            {
              Iterator<String> k = tm.getKeyColumns();
              while (k.hasNext())
                tableBuilder.setPrimaryKeyColumn(k.next());
            }
          }
        }
        
        // Build table metadata and store in maps.
        
        for (Map.Entry<String, TableMetadata.TableMetadataBuilder> e: tables.entrySet())
        {
          TableMetadata tableMetadata = e.getValue().build();
          newTables.put(e.getKey(), tableMetadata);

          Map<String, TableMetadata> newSqlTable = newSqlTables.get(tableMetadata.getOwner());
          if (newSqlTable == null)
          {
            newSqlTable = new LinkedHashMap<String, TableMetadata>();
            newSqlTables.put(tableMetadata.getOwner(), newSqlTable);
          }
          // Two tables with the same owner and SQL name keep only the later one in this index.
          newSqlTable.put(tableMetadata.getTableName(), tableMetadata);
        }
        
        metadata = new Metadata(newTables, newSqlTables);
      }
      
      return metadata;
    }

    /**
     * Find a table by owner and SQL table name.
     * 
     * @param owner
     * @param sqlTableName
     * @return TableMetadataBuilder object instance or null if metadata does not exist. 
     */
    public TableMetadata.TableMetadataBuilder getTable(String owner, String sqlTableName)
    {
      Map<String, TableMetadata.TableMetadataBuilder> mtm = sqlTables.get(owner);
      if (mtm != null)
        return mtm.get(sqlTableName);
      return null;
    }
    
    /**
     * Implements Iterable interface for TableMetadataBuilder
     */
    @Override
    public Iterator<TableMetadata.TableMetadataBuilder> iterator()
    {
      return tables.values().iterator();
    }
    
    /**
     * Add a given table to this instance.
     * 
     * @param tableBuilder a completely configured TableMetadataBuilder instance
     */
    public final void addTable(TableMetadata.TableMetadataBuilder tableBuilder)
    {
      // When two tables share an OData name, every table with that name becomes owner_name,
      // including the one stored earlier. For example, adding A.Orders then B.Orders: "Orders" is
      // recorded as a collision, A's table is re-added as "A_Orders", and B's is stored as
      // "B_Orders". A later C.Orders goes straight to "C_Orders".
      String oDataName = tableBuilder.getODataName();
      
      // Build a set of tables known by SQL name for fast lookup.  
      
      addTableToSqlTables(tableBuilder);

      // Check if this table has an OData name which has made tables with collisions.

      if (collisionAdjustments.contains(oDataName))
      {
        // Set new OData name using owner as prefix.

        oDataName = tableBuilder.getOwner() + '_' + oDataName;
        tableBuilder.setODataName(oDataName);
      }
      else
      {
        // Check if a table already exist with OData name of this table.
        // If a table already exist then re-insert - this table will be
        // adjusted as an OData name collision. 

        TableMetadata.TableMetadataBuilder collisionTable = tables.get(oDataName);
        if (collisionTable != null)
        {
          // Add collision table with adjusted name.
          
          collisionAdjustments.add(oDataName);
          // Removed before re-adding, so the recursive call does not find the table colliding with
          // itself.
          tables.remove(oDataName);
          // The name is already in collisionAdjustments, so this call takes the rename branch for
          // the earlier table.
          addTable(collisionTable);

          // Set new OData name for this table using owner as prefix.

          oDataName = tableBuilder.getOwner() + '_' + oDataName;
          tableBuilder.setODataName(oDataName);
        }
      }

      // Check for existing collisionAdjustment table for this table.
      // If a table already exists - put it back in the collision table list. 

      TableMetadata.TableMetadataBuilder collisionTable = tables.get(oDataName);
      
      // Add this table with OData name.
      
      tables.put(oDataName, tableBuilder);

      // Add re-inserted collision table.
      
      if (collisionTable != null)
      {
        collisionAdjustments.add(oDataName);
        addTable(collisionTable);
      }
    }

    private void addTableToSqlTables(TableMetadata.TableMetadataBuilder tableBuilder)
    {
      String owner = tableBuilder.getOwner();
      Map<String, TableMetadata.TableMetadataBuilder> mtm = sqlTables.get(owner);
      if (mtm == null)
      {
        mtm = new HashMap<String, TableMetadata.TableMetadataBuilder>();
        sqlTables.put(owner, mtm);
      }
      // The same owner and SQL name replaces the earlier builder in this index.
      mtm.put(tableBuilder.getTableName(), tableBuilder);
    }
  };
}

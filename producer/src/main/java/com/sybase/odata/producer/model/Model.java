package com.sybase.odata.producer.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;

import com.sybase.odata.producer.model.TableModel.TableModelBuilder;

/**
 * Tables are grouped by owner and then by table name. Both levels keep the order in which tables
 * were first added, and getOwners and getTables iterate in that order.
 */
public class Model implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Accessor ModelBuilder class.
     */
    public static class ModelBuilder
    {
        private String namespace;

        private String entityContainer;

        /**
         * Keyed by owner, then by table name. LinkedHashMap keeps the insertion order, which the
         * built Model keeps too.
         */
        private LinkedHashMap<String, LinkedHashMap<String, TableModelBuilder>> tables = new LinkedHashMap<String, LinkedHashMap<String, TableModelBuilder>>();

        private Model model = null;

        /**
         * Create and initialise an instance.
         */
        public ModelBuilder()
        {
            this.namespace = null;
            this.entityContainer = null;
        }

        /**
         * If the model has not already been built, build it.
         * @return the model instance
         */
        public Model build()
        {
            // Only the first call builds. Later calls return the same Model, so tables added or
            // names set after that first call are not seen.
            if (this.model == null)
            {
                LinkedHashMap<String, LinkedHashMap<String, TableModel>> tableModels = 
                    new LinkedHashMap<String, LinkedHashMap<String, TableModel>>();
                
                for (Entry<String, LinkedHashMap<String, TableModelBuilder>> ent : tables.entrySet())
                {
                    String key = ent.getKey();
                    LinkedHashMap<String, TableModel> hm = null;
                    
                    for (Entry<String, TableModelBuilder> ent2 : ent.getValue().entrySet())
                    {
                        // The owner's map is created only on its first table, so an owner with an
                        // empty map gets no entry in the built model.
                        if (null==hm)
                        {
                            hm = new LinkedHashMap<String, TableModel>();
                            tableModels.put(key,  hm);
                        }
                        // TableModelBuilder.build caches its result, so building again yields the
                        // same TableModel instance.
                        hm.put(ent2.getKey(), ent2.getValue().build());
                    }
                }
                this.model = new Model(this.namespace, this.entityContainer, tableModels); 
            }

            return this.model;
        }

        /**
         * set the namespace.
         * @param ns the namespace
         * @return void
         */
        public void setNamespace(String ns)
        {
            this.namespace = ns;

            // Setting a namespace always overwrites the container name, for example "Sales" gives
            // "Sales_Container". To keep a custom container, call setEntityContainer after this. A
            // null namespace leaves the current container unchanged.
            if (ns != null)
            {
                this.entityContainer = this.namespace + "_Container";
            }
        }

        /**
         * set the entity container.
         * @param ec the entity container
         * @return void
         */
        public void setEntityContainer(String ec)
        {
            this.entityContainer = ec;
        }

        /**
         * get the table.
         * @param owner the owner
         * @param tableName the table name
         * @return the TableModelBuilder if found, null otherwise
         */
        public TableModelBuilder getTable(String owner, String tableName)
        {
            TableModelBuilder ret = null;
            LinkedHashMap<String, TableModelBuilder> tLMap = this.tables.get(owner);

            if (tLMap != null)
            {
                ret = tLMap.get(tableName);
            }

            return ret;
        }

        /**
         * Add a table.
         * @param tModel the table
         * @return void
         */
        public void addTable(TableModelBuilder tModel)
        {
            String owner = tModel.getOwner(), tName = tModel.getTableName();
            LinkedHashMap<String, TableModelBuilder> tLMap = this.tables.get(owner);

            if (tLMap == null)
            {
                tLMap = new LinkedHashMap<String, TableModelBuilder>();
                this.tables.put(owner, tLMap);
            }

            // A second table with the same owner and name replaces the earlier builder but keeps
            // its original position in iteration order.
            tLMap.put(tName,  tModel);
        }
    }

    private String namespace;
    
    private String entityContainer;

    private LinkedHashMap<String, LinkedHashMap<String, TableModel>> tables;

    /**
     * Create an instance.
     * Private because it is called by the Builder object, only.
     * @param namespace the namespace
     * @param entityContainer the entity container
     * @param tables a list of tables 
     */
    private Model(String namespace, String entityContainer, LinkedHashMap<String, LinkedHashMap<String, TableModel>> tables)
    {
        this.namespace = namespace;
        this.entityContainer = entityContainer;
        this.tables = tables;
    }
    
    /**
     * Get the namespace.
     * @return the namespace
     */
    public String getNamespace()
    {
        return this.namespace;
    }

    /**
     * Get the entityContainer.
     * @return the entity container
     */
    public String getEntityContainer()
    {
        return this.entityContainer;
    }

    /**
     * get the table.
     * @param owner the owner
     * @param tableName the table name
     * @return the TableModel, or null if not found
     */
    public TableModel getTable(String owner, String tableName)
    {
        TableModel tModel = null;
        LinkedHashMap<String, TableModel> tLMap = this.tables.get(owner);

        if (tLMap != null)
        {
            tModel = tLMap.get(tableName);
        }

        return tModel;
    }

    /**
     * Get the owners.
     * @return an iterator containing all the owners
     */
    public Iterator<String> getOwners()
    {
        // Owners come in the order in which their first table was added.
        return this.tables.keySet().iterator();
    }

    /**
     * Get the tables for the owner.
     * @param owner the owner
     * @return an iterator for the tables belonging to the owner
     */
    public Iterator<TableModel> getTables(String owner)
    {
        // An unknown owner gives null rather than an empty iterator, so callers must check for
        // null.
        LinkedHashMap<String, TableModel> tLMap = this.tables.get(owner);
        Iterator<TableModel> ret = null;

        if (tLMap != null)
        {
            ret = tLMap.values().iterator();
        }

        return ret;
    }

}

package com.sybase.odata.producer.model;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A table identified by owner and table name, with an optional ordered list of key column names.
 */
public class TableModel implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Accessor TableModelBuilder class.
     */
    public static class TableModelBuilder
    {
        private String owner;

        private String tableName;

        /**
         * Stays null until the first addKeyColumn. The null is kept so that getKeyColumns can tell
         * "no key columns" apart from a key list.
         */
        private List<String> keyCols;

        private TableModel tModel;

        /**
         * Create and initialise an instance.
         * @param owner the owner
         * @param tableName the table name
         */
        public TableModelBuilder(String owner, String tableName)
        {
            this.owner = owner;
            this.tableName = tableName;
            this.keyCols = null;
            this.tModel = null;
        }

        /**
         * If the table model has not already been built, build it.
         * @return the model instance
         */
        public TableModel build()
        {
            // Built once and cached. The TableModel holds this same list, so adding columns after
            // build changes the built model only if a list already existed.
            if (this.tModel == null)
            {
                this.tModel = new TableModel(this.owner, this.tableName, this.keyCols);
            }

            return this.tModel;
        }

        /**
         * Add a column name to the keyCol list
         * @param name the name
         * @return void
         */
        public void addKeyColumn(String name)
        {
            if (this.keyCols == null)
            {
                this.keyCols = new LinkedList<String>();
            }

            // Keeps the order of addition. Duplicate names are kept too.
            this.keyCols.add(name);
        }

        /**
         * Get the owner.
         * @return the owner
         */
        public String getOwner()
        {
            return this.owner;
        }

        /**
         * Get the tableName.
         * @return the table name
         */
        public String getTableName()
        {
            return this.tableName;
        }

    }

    private String owner;

    private String tableName;

    private List<String> keyCols;
    
    /**
     * Get an instance.
     * Private because it is called by the TableModelBuilder
     * @param owner the owner
     * @param tableName the table name
     * @param keyCols a list of key column names
     */
    private TableModel(String owner, String tableName, List<String> keyCols)
    {
        this.owner = owner;
        this.tableName = tableName;
        this.keyCols = keyCols;
    }

    /**
     * Get the owner.
     * @return the owner
     */
    public String getOwner()
    {
        return this.owner;
    }

    /**
     * Get the tableName.
     * @return the table name
     */
    public String getTableName()
    {
        return this.tableName;
    }

    /**
     * Get the keyCols.
     * @return an iterator for the keyCols list
     */
    public Iterator<String> getKeyColumns()
    {
        // Returns null, not an empty iterator, when no key columns were added. ModelValidator
        // relies on this to decide which primary key check applies.
        return this.keyCols == null? null : this.keyCols.iterator();
    }
}

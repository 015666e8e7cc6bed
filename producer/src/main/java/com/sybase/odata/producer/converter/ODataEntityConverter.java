package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.database.ColumnMetadata;
import com.sybase.odata.producer.database.ColumnValue;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.TableMetadata;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.odata.RequestInfo;
import com.sybase.odata.producer.util.UnresolvedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmProperty;

/**
 * Converts between OData entities and database entries.
 */
public class ODataEntityConverter {
	// The single instance of the converter
	private static volatile ODataEntityConverter converter = null;
	// The type converter used to get type conversion information
	private static TypeConverter tConverter = null;
	/**
	 * Private constructor to ensure it is singleton
	 */
	private ODataEntityConverter() {
	}
	/**
	 * Gets the single instance of ODataEntityConverter
	 * 
	 * @return The single instance of ODataEntityConverter
	 */
	public static ODataEntityConverter getInstance() {
        // Same double-checked locking as MetadataConverter: the volatile field makes the
        // unsynchronized first check reliable. The type converter is obtained once, together with
        // the instance, before the instance is published.
        if (converter == null) {
        	synchronized (ODataEntityConverter.class) {
        		if (converter == null) {
        			tConverter = TypeConverter.getInstance();
        			converter = new ODataEntityConverter();
        		}
        	}
        }
        return converter;
	}
	/**
     * Converts an OData entity into a database entry.
     * @param metadata The metadata used to convert the entry
     * @param oEntity The OData entity used to give a context to the OData entry
     * @return The converted database entry
     */
    public DBEntry convertODataEntityToDBEntry(Metadata metadata, ODataEntity oEntity)
    		throws ODataException {
    	OEntity wrapperEntity = oEntity.getEntity();
    	// The table is found by entity type name, and that name must match a table in the
    	// metadata.
    	TableMetadata table = metadata.getTable(oEntity.getEntityType().getName());
    	DBEntry entry = new DBEntry(table);
    	ColumnValue columnValue = null;
    	ColumnMetadata column = null;
    	// With no wrapped entity, the entry is returned with the table set and no column values.
    	if (wrapperEntity != null) {
	    	// Iterate over properties, which represent parts of the property
	    	for (OProperty<?> property : wrapperEntity.getProperties()) {
	    		// Get the column from the model so we get the user-defined names instead of the DB names
	    		column = table.getColumn(property.getName());
	    		
	    		// Reject unknown columns and foreign key columns that are not part of the primary key
	    		if ((column == null) || ((column.isPrimaryKeyColumn() == false) && (column.isForeignKeyColumn() == true))) {
	    			// These rules match the properties MetadataConverter exposes. A foreign key
	    			// column that is not part of the key was never a property. Sending it is
	    			// refused just like an unknown name, with error 30003.
	    			throw new ODataException(30003, new Object[] {property.getName()});
	    		}
	    		try {
	    			// Convert the oproperty type to the associated db type
	    			columnValue = new ColumnValue(column,
	    					tConverter.convertOPropertyToDBValue(
		    						column.getType(), property));
	    			entry.setColumnValue(columnValue);
	    		}
	    		catch (UnresolvedException e) {
	    			// A value the type converter cannot map is reported as error 30087, with the
	    			// property name.
	    			throw new ODataException(30087, new Object[] {property.getName()});
	    		}
	    	}
    	}
    	return entry;
    }
    /**
	 * Converts an entry from the database to an OData entity that only contains the key.
	 * @param metadata The OData metadata used to get schema information
	 * @param requestInfo Information about the current request
	 * @param entry The current entry that will be used to create the OData entity
	 * @return The OData entity object that represents the key
	 */
	public ODataEntity convertDBEntryToODataKey(ODataMetadata metadata, RequestInfo requestInfo, DBEntry entry) {
		EdmDataServices edmMetadata = metadata.getMetadata();
        EdmEntitySet edmEntitySet = edmMetadata.getEdmEntitySet(entry.getTableMetadata().getODataName());
        EdmEntityType entityType = edmEntitySet.getType();
        OProperty<?> oProperty = null;
        List<OProperty<?>> properties = new LinkedList<OProperty<?>>();
        // Entities built here carry no navigation links.
        List<OLink> links = Collections.emptyList();

        // Add all key properties to the property list
        List<String> keys = entityType.getKeys();
        for (String key : keys) {
        	EdmProperty property = entityType.findDeclaredProperty(key);
        	String name = property.getName();
        	// Every key column named by the entity type has to be present in the entry. Keys are
        	// read by OData property name, which is also the column name in the metadata.
        	oProperty = tConverter.convertDBValueToOProperty(entry.getColumnValue(name).getDBValue(), name);
        	properties.add(oProperty);
        }
        
        // Create the new entity with all the information
        return new ODataEntity(OEntities.create(edmEntitySet, OEntityKey.infer(edmEntitySet, properties), Collections.<OProperty<?>> emptyList(), links));
	}
	/**
	 * Converts an entry from the database to the OData entity format.
	 * @param metadata The OData metadata used to get schema information
	 * @param requestInfo Information about the current request
	 * @param entry The current entry that will be used to create the OData entity
	 * @return The OData entity object that represents the data
	 */
	public ODataEntity convertDBEntryToODataEntity(ODataMetadata metadata, RequestInfo requestInfo, DBEntry entry) {
		EdmDataServices edmMetadata = metadata.getMetadata();
        EdmEntitySet edmEntitySet = edmMetadata.getEdmEntitySet(entry.getTableMetadata().getODataName());
        EdmEntityType entityType = edmEntitySet.getType();
        List<OLink> links = Collections.emptyList();
        List<OProperty<?>> properties = null;
        
        // Convert all requested properties
        properties = convertProperties(requestInfo, entry, entityType);
        
        // Get the primary key of the entity
        OEntityKey entityKey = getEntityKey(requestInfo.getKeyIsSelected(), entry, edmEntitySet, properties);
        
        // Create the new entity with all the information
        return new ODataEntity(OEntities.create(edmEntitySet, entityKey, properties, links));
	}
	/**
	 * Converts all the requested properties and returns the list associated with it
	 * @param requestInfo Information about the current request
	 * @param entry The current entry that will be used to create the OData entity
	 * @param entityType The type of entity that the entry represents
	 * @return List of requested properties
	 */
	private List<OProperty<?>> convertProperties(RequestInfo requestInfo,
			DBEntry entry, EdmEntityType entityType) {
        List<OProperty<?>> properties = new LinkedList<OProperty<?>>();
        OProperty<?> oProperty = null;
        // For each property in the entity
        List<EdmProperty> edmProperties = entityType.getProperties().toList();
        for (EdmProperty property : edmProperties) {
        	String propName = property.getName();
        	// Skip non-requested properties
        	if (requestInfo.getPropertyIsSelected(propName) == false) {
        		// Unselected properties are left out, so the entity carries only what the request
        		// asked for.
        		continue;
        	}
        	oProperty = tConverter.convertDBValueToOProperty(
        			entry.getColumnValue(propName).getDBValue(), propName);
        	properties.add(oProperty);
        }
        return properties;
	}
	/**
	 * Gets the primary keys associated with the entity
	 * @param keyIsSelected If the key should be selected or not
	 * @param currentEntry The current database entry for which the primary key must be obtained
	 * @param entitySet The OData entity set for the current data
	 * @param propertyList The already converted properties
	 * @return The primary keys associated with the entity
	 */
	private OEntityKey getEntityKey(boolean keyIsSelected, 
			DBEntry currentEntry, EdmEntitySet entitySet, List<OProperty<?>> propertyList) {
		List<OProperty<?>> keyProperties = null;
		
		// If keys are selected, the key values are already in the property list
		if (keyIsSelected) {
			// The key values are already among the converted properties, so the whole selected
			// list is passed on instead of reading the columns again.
			keyProperties = propertyList;
		}
		else {// Get the key values because only certain properties were requested
			List<String> keys = entitySet.getType().getKeys();
			// Sized to the number of key columns; each key value is read from the entry even
			// though it is not among the returned properties.
			keyProperties = new ArrayList<OProperty<?>>(keys.size());
			for (String key : keys) {
	        	keyProperties.add(tConverter.convertDBValueToOProperty(currentEntry.getColumnValue(key).getDBValue(), key));
			}
		}
		return OEntityKey.infer(entitySet, keyProperties);
	}
}

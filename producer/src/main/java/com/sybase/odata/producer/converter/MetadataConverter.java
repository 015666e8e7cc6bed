package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.database.ColumnMetadata;
import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.ForeignKeyMetadata;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.database.TableMetadata;
import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.odata.ODataType;
import com.sybase.odata.producer.util.ProducerLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.odata4j.core.ODataVersion;
import org.odata4j.edm.EdmAssociation;
import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmAssociationSet;
import org.odata4j.edm.EdmAssociationSetEnd;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityContainer;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSchema;

/**
 * Uses the database metadata passed in and converts them to OData metadata.
 */
public class MetadataConverter {
	// The single instance of the converter
	private static volatile MetadataConverter converter = null;
	// The type converter used to get type conversion information
	private static TypeConverter tConverter = null;
	/**
	 * Private constructor to ensure it is singleton
	 */
	private MetadataConverter() {
	}
	/**
	 * Gets the single instance of MetadataConverter
	 * 
	 * @return The single instance of MetadataConverter
	 */
	public static MetadataConverter getInstance() {
        // Double-checked locking. The volatile field lets callers skip the lock once the instance
        // exists. The second check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (converter == null) {
        	synchronized (MetadataConverter.class) {
        		if (converter == null) {
        			// The type converter is fetched once, inside the lock, before the instance is
        			// published, and every later conversion shares it.
        			tConverter = TypeConverter.getInstance();
        			converter = new MetadataConverter();
        		}
        	}
        }
        return converter;
	}
	
    /**
     * Converts database metadata to OData metadata
     * @param metadata The database metadata
     * @param model The model metadata. May be null
     * @return An ODataMetadata object that wraps database metadata in OData format
     */
	public ODataMetadata convertMetadata(Metadata metadata, Model model)
			throws ODataException {
		// Used to store all the temporary information during conversion
        ConverterInfo info = new ConverterInfo();
		// Used to build the metadata
		EdmDataServices.Builder dataServicesBuilder = new EdmDataServices.Builder();
		EdmSchema.Builder schemaBuilder = new EdmSchema.Builder();
		List<EdmSchema.Builder> listOfSchemaBuilders = new LinkedList<EdmSchema.Builder>();
		EdmEntityContainer.Builder containerBuilder = new EdmEntityContainer.Builder();
		List<EdmEntityContainer.Builder> listOfContainerBuilders = new LinkedList<EdmEntityContainer.Builder>();
		
		// With no model, every table with a primary key is exposed. With a model, only tables the
		// model names are exposed.
		if (model != null) {
			// Get the namespace and entity container from the model
			info.namespace = model.getNamespace();
			info.entityContainer = model.getEntityContainer();
		}
		// Set defaults if the namespace and container were not set
		if (info.namespace == null) {
			// These defaults apply when there is no model, and also when the model leaves the
			// namespace or the container name null.
			info.namespace = "SAPSybaseOData";
		}
		if (info.entityContainer == null) {
			info.entityContainer = "SAPSybaseOData_Container";
		}
		
		// Set parent relationships
		schemaBuilder.setNamespace(info.namespace);
		
		// Create the entities and properties for the Metadata
		for (TableMetadata tableMetadata : metadata) {
			// Skip tables that are not in the model
			if (model != null) {
				// Skip tables that don't exist in the model
				if (model.getTable(tableMetadata.getOwner(),
						tableMetadata.getTableName()) == null) {
					// Only tables that reach buildEntity are added to info.entities. The second
					// pass and every relationship check use that set, so a table skipped here has
					// no associations either.
					continue;
				}
			}
			// Skip tables with no primary key
			if (tableMetadata.hasPrimaryKey() == false) {
				// An entity type needs a key, so a table without a primary key is logged and left
				// out. Foreign keys pointing to or from it are then dropped in the second pass.
				ProducerLogger.warning(
                    20001,
                    tableMetadata.getOwner(),
                    tableMetadata.getTableName());
				continue;
			}
			
			// Store the entity set and entity type builder
			buildEntity(info, tableMetadata);
		}
		// Build associations and navigation properties
		for (TableMetadata tableMetadata : metadata) {
			// Skip all non-included tables
			if (info.entities.contains(tableMetadata.getODataName()) == false) {
				// Relationships are built in a separate pass after every entity exists. A foreign
				// key to a table that comes later in iteration order then still finds its type and
				// set builders in the maps. A single pass would get null for them.
				continue;
			}

			// Build the navigation properties and associations
			buildNavPropsAndAssociations(info, tableMetadata);
		}
		// Finalize all the containers, schemas, and add it to the data services
		
		// ====================STORE ASSOCIATION SETS AND ENTITY SETS=====================
		containerBuilder.addAssociationSets(info.aSetBuilders);
		containerBuilder.addEntitySets(info.eSetBuilders);
		// ======================SET NAME AND DEFAULT CONTAINER=======================
		containerBuilder.setName(info.entityContainer);
		// Only one container is built, and it is marked as the default.
		containerBuilder.setIsDefault(true);
		
		listOfContainerBuilders.add(containerBuilder);
		
		// ====================STORE ENTITY TYPES IN THE SCHEMA=====================
		schemaBuilder.addEntityTypes(info.eTypeBuilders);
		schemaBuilder.addEntityContainers(listOfContainerBuilders);
		
		// ====================STORE ASSOCIATIONS IN THE SCHEMA=====================
		schemaBuilder.addAssociations(info.assocBuilders);
		
		listOfSchemaBuilders.add(schemaBuilder);
		
		// =====================STORE SCHEMAS IN DATA SERVICES====================
		dataServicesBuilder.addSchemas(listOfSchemaBuilders);
		// The service always reports OData version 2.
		dataServicesBuilder.setVersion(ODataVersion.V2);
		
		// ==================CREATE DATA SERVICES AND METADATA WRAPPER==========================
		return new ODataMetadata(dataServicesBuilder.build());
	}
	/**
	 * Builds properties for a new entity
	 * @param entityTypeBuilder The entity type that the properties are being built for
	 * @param tableMetadata The table metadata that contains all the column information
	 * =====STEP 3: Sets Key and Properties======
	 * 	A: Represents the primary key column and facets
	 *      B: Represents a regular column and facets
	 */
	private void buildProperties(EdmEntityType.Builder entityTypeBuilder, TableMetadata tableMetadata) {
		// Key properties are added first, in the order the primary key iterator returns them.
		// keyNames keeps that same order for the entity key.
		List<EdmProperty.Builder> propertyBuilders = new LinkedList<EdmProperty.Builder>();
		List<String> keyNames = new LinkedList<String>();
		// Build all the primary key properties first
		Iterator<String> primaryKeyIter = tableMetadata.primaryKeyColumnsIterator();
		while (primaryKeyIter.hasNext()) {
			String name = primaryKeyIter.next();
			ColumnMetadata columnMetadata = tableMetadata.getColumn(name);
			// Store the primary key so we can use it later
			keyNames.add(name);
			EdmProperty.Builder edmPropertyBuilder = EdmProperty.newBuilder(name);
			propertyBuilders.add(edmPropertyBuilder);
			// =====set type=====
			edmPropertyBuilder.setType(tConverter.convertDBTypeToEdmType(columnMetadata.getType()));
			// =====add facets=====
			addFacets(edmPropertyBuilder, columnMetadata);
		}
		
		// Build the other non-pk and non-fk properties
		Iterator<ColumnMetadata> iter = tableMetadata.iterator();
		while (iter.hasNext()) {
			ColumnMetadata columnMetadata = iter.next();
			String name = columnMetadata.getName();
			// Skip pk and fk as pk have already been added and fk are not exposed as properties
			if ((columnMetadata.isPrimaryKeyColumn()) || (columnMetadata.isForeignKeyColumn())) {
				continue;
			}
			
			EdmProperty.Builder edmPropertyBuilder = EdmProperty.newBuilder(name);
			propertyBuilders.add(edmPropertyBuilder);
			// =====set type=====
			edmPropertyBuilder.setType(tConverter.convertDBTypeToEdmType(columnMetadata.getType()));
			// =====add facets=====
			addFacets(edmPropertyBuilder, columnMetadata);
		}
		
		// Add keys to the entity type
		entityTypeBuilder.addKeys(keyNames);
		// Add the properties to the entity type
		entityTypeBuilder.addProperties(propertyBuilders);
	}
	
	/**
	 * Adds facets to a property builder
	 * @param propertyBuilder The builder of a property object
	 * @param columnMetadata The metadata to be used
	 */
	private void addFacets(EdmProperty.Builder propertyBuilder, ColumnMetadata columnMetadata)
			throws ODataException {
		// Get the OData type so we add the correct facets to the property
		ODataType type = ODataType.typeFromName(propertyBuilder.getType().getFullyQualifiedTypeName());
		// The facets depend on both the Edm type chosen by the type converter and the raw database
		// type. Bit-string and unsigned bigint columns are handled differently from the other
		// columns sharing their Edm type.
		DBType dbType = null;
		Long maxLength = null;
		// Get the database type so we add the correct facets based on how the DB handles data
		dbType = columnMetadata.getType();
		
		// NULLABLE
		if (columnMetadata.isNullable()) {
			// Nullable is set only when the column allows null; otherwise the builder's setting is
			// left as it is.
			propertyBuilder.setNullable(true);
		}
		
		// DEFAULT VALUE (truncated to 50 characters)
		String defaultValue = columnMetadata.getDefault();
		// Only defaults longer than 50 characters are cut. A 70-character default becomes its
		// first 50 characters plus "...", 53 characters in all. Null, or 50 characters or fewer,
		// passes through unchanged.
		if ((defaultValue != null) && (defaultValue.length() > 50)) {
			defaultValue = defaultValue.substring(0, 50) + "...";
		}
		propertyBuilder.setDefaultValue(defaultValue);
		
		// =====ADD FACETS=====
		switch(type) {
		// There is no break here on purpose: strings also need the max length and fixed length
		// facets set in the binary case.
		case EDM_STRING :
			// UNICODE, not for bit string types (odata4j 0.7.0 has no Collation facet)
			if ((dbType != DBType.VARBIT) && (dbType != DBType.LONG_VARBIT)) {
				propertyBuilder.setUnicode(columnMetadata.getUnicode());
			}
			// Falls through to set the length facets as well
		case EDM_BINARY :
			// MAX LENGTH
			maxLength = columnMetadata.getMaxLength();
			if (maxLength != null) {
				// maxLength is unboxed, so this compares values. Long.MAX_VALUE marks an unbounded
				// column; odata4j 0.7.0 cannot write "Max", so it gets no facet, like a null length.
				if (maxLength == Long.MAX_VALUE) {
					propertyBuilder.setMaxLength(null);
				}
				else {
					propertyBuilder.setMaxLength(maxLength <= Integer.MAX_VALUE ? Integer.valueOf(maxLength.intValue()) : null);
				}
			}
			
			// FIXED LENGTH
			propertyBuilder.setFixedLength(columnMetadata.getFixedLength());
			break;
	        
		case EDM_DECIMAL :
			// Unsigned bigint is mapped to decimal with 20 digits and no scale
			if (dbType == DBType.UNSIGNED_BIGINT) {
				// The largest unsigned 64-bit value, 18446744073709551615, has 20 digits, so
				// precision 20 with scale 0 holds every value.
				propertyBuilder.setPrecision(20);
				propertyBuilder.setScale(0);
			}
			else {
				propertyBuilder.setPrecision(columnMetadata.getPrecision());
				propertyBuilder.setScale(columnMetadata.getScale());
			}
			break;
			
		// Temporal types carry only a precision facet. Types with no case here, and there is no
		// default, get just nullable and default value.
		case EDM_DATETIME_OFFSET :
		case EDM_TIME :
		case EDM_DATETIME :
			propertyBuilder.setPrecision(columnMetadata.getPrecision());
			break;
		}
	}
	
	/**
	 * Builds the navigation properties and their associations
	 * @param info The converter information object containing all the current metadata
	 * @param tableMetadata The metadata that has all the table information
	 */
	private void buildNavPropsAndAssociations(ConverterInfo info, TableMetadata tableMetadata) {
		// Each foreign key is turned into two separate associations. One is built while handling
		// the referencing table, in the first loop. The other is built while handling the
		// referenced table, in the exported-key loop. Each association carries one navigation
		// property on the table being processed.
		List<EdmNavigationProperty.Builder> listOfNavPropBuilders = new LinkedList<EdmNavigationProperty.Builder>();
		EdmAssociationEnd.Builder fromAssocBuilder = null;
		EdmAssociationEnd.Builder toAssocBuilder = null;
		EdmAssociationSetEnd.Builder fromSetEndBuilder = null;
		EdmAssociationSetEnd.Builder toSetEndBuilder = null;
		
		String fromName, toName, associationName;
		String tableName = tableMetadata.getODataName();
		EdmEntityType.Builder entityTypeBuilder = null;
		EdmEntitySet.Builder entitySetBuilder = null;
		
		// Get the entity type and set of the current table
		entityTypeBuilder = info.eTypeBuildersMap.get(tableName);
		entitySetBuilder = info.eSetBuildersMap.get(tableName);
		
		// =====STEP 4: Build Associations and Navigation Properties=====
		// ===================Associate Foreign Keys===================
			// =====Loop over all foreign keys that current entity has (From Current To Other) and create a navigation property for each=====
		Iterator<ForeignKeyMetadata> fkIter = tableMetadata.foreignKeysIterator();
		while (fkIter.hasNext()) {
			ForeignKeyMetadata fkMetadata = fkIter.next();
			String navPropName = fkMetadata.getForeignKeyName();
			String toEntity = fkMetadata.getToTable().getODataName();
			// Skip references to tables that are not included
			if (info.entities.contains(toEntity) == false) {
				// A target outside info.entities has no builders, so the lookups below would
				// return null.
				continue;
			}
				// ============Create and set the name of the association=============
			associationName = tableName + "_" + toEntity + "_" + navPropName;
			
				// ============================Setup the From and To Roles============================
			fromAssocBuilder = new EdmAssociationEnd.Builder();
			// Build the name for the from role
			fromName = tableName + "_" + toEntity + "_" + "Source";
			// Role names leave out the navigation property name, so two foreign keys to the same
			// table share role names. They still differ in association name. For table Orders, key
			// Customer and target Customers, the association is Orders_Customers_Customer and the
			// roles are Orders_Customers_Source and Orders_Customers_Target.
			fromAssocBuilder.setRole(fromName);
			fromAssocBuilder.setType(entityTypeBuilder);// Current table is always the from in this case
			// ====================Build the To side of the role=============================
			toAssocBuilder = new EdmAssociationEnd.Builder();
			// Build the name for the to role
			toName = tableName + "_" + toEntity + "_" + "Target";
			toAssocBuilder.setRole(toName);
			toAssocBuilder.setType(info.eTypeBuildersMap.get(toEntity));
			
			// The target multiplicity follows nullability: 0..1 when the key can be null, 1 when
			// it cannot. The source multiplicity follows uniqueness: 0..1 when unique, many when
			// not. The exception is a non-null unique self reference, which sets the source to 1.
			if (fkMetadata.getIsSelfReference()) {
				// Handle self reference
				if (fkMetadata.getIsNullable()) {
					if (fkMetadata.getIsUnique()) {
						// Zero to One --- null
						fromAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
					}
					else {
						// Zero to Many --- null
						fromAssocBuilder.setMultiplicity(EdmMultiplicity.MANY);
					}
					
					// Zero to One --- null
					toAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
				}
				else {
					if (fkMetadata.getIsUnique()) {
						// One to One --- not null
						fromAssocBuilder.setMultiplicity(EdmMultiplicity.ONE);
					}
					else {
						// One to Many --- not null
						fromAssocBuilder.setMultiplicity(EdmMultiplicity.MANY);
					}
					// One to One --- not null
					toAssocBuilder.setMultiplicity(EdmMultiplicity.ONE);
				}
			}
			else {// Not a self reference
				if (fkMetadata.getIsNullable()) {
					toAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
					if (fkMetadata.getIsUnique()) {
						// Zero to One --- null
						fromAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
					}
					else {
						// Zero to Many --- null
						fromAssocBuilder.setMultiplicity(EdmMultiplicity.MANY);
					}
				}
				else {// Not nullable
					toAssocBuilder.setMultiplicity(EdmMultiplicity.ONE);
					if (fkMetadata.getIsUnique()) {
						// One to Zero --- not null, unique
						fromAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
					}
					else {
						// One to Many --- not null, not unique
						fromAssocBuilder.setMultiplicity(EdmMultiplicity.MANY);
					}
				}
			}
			// ====================Build the association=============================
			EdmAssociation.Builder assocBuilder = new EdmAssociation.Builder();
			// setEnds takes the source end first and the target end second; navigation properties
			// and set ends below use the same pair.
			assocBuilder.setEnds(fromAssocBuilder, toAssocBuilder);
			assocBuilder.setName(associationName);
			assocBuilder.setNamespace(info.namespace);
			
			// ==========Build the navigation property and add it to current entity type=============
			EdmNavigationProperty.Builder navPropBuilder = EdmNavigationProperty.newBuilder(navPropName);
			navPropBuilder.setRelationship(assocBuilder);
			navPropBuilder.setFromTo(fromAssocBuilder, toAssocBuilder);
			
			// Add navigation property to entity type
			listOfNavPropBuilders.add(navPropBuilder);
			
			// Create a builder for the from end of the association set end
			fromSetEndBuilder = new EdmAssociationSetEnd.Builder();
			// Setup from end role and entity set
			fromSetEndBuilder.setRole(fromAssocBuilder);
			fromSetEndBuilder.setEntitySet(entitySetBuilder);
			
			// Create a builder for the to end of the association set end
			toSetEndBuilder = new EdmAssociationSetEnd.Builder();
			// Setup to end role and entity set
			toSetEndBuilder.setRole(toAssocBuilder);
			// The target set comes from the map filled in the first pass, so it is the same
			// builder the container holds.
			toSetEndBuilder.setEntitySet(info.eSetBuildersMap.get(toEntity));
			
			// Build the association set
			EdmAssociationSet.Builder assocSetBuilder = new EdmAssociationSet.Builder();
			assocSetBuilder.setName(associationName);
			assocSetBuilder.setEnds(fromSetEndBuilder, toSetEndBuilder);
			assocSetBuilder.setAssociation(assocBuilder);
			
			// Store the association and association set
			info.aSetBuilders.add(assocSetBuilder);
			info.assocBuilders.add(assocBuilder);
		}
		
		// ===================For each Exported Key => Create a Navigation Property=======================
		Iterator<ForeignKeyMetadata> exportedKeysIter = tableMetadata.exportedForeignKeysIterator();
		while (exportedKeysIter.hasNext()) {
			ForeignKeyMetadata fkMetadata = exportedKeysIter.next();
			// The nav property name comes from the exported name, not the key name. The
			// association name therefore differs from the one the referencing table built for the
			// same key.
			String navPropName = fkMetadata.getExportedName();
			// =========For each entity another entity is referencing=========
			// ==================Entity is now the To part of the relationship==============
			String fromEntity = fkMetadata.getFromTable().getODataName();
			// Skip references from tables that are not included
			if (info.entities.contains(fromEntity) == false) {
				continue;
			}
	        // ============Create and set the name of the association=============
			associationName = tableName + "_" + fromEntity + "_" + navPropName;
			
			// ============================Setup the From and To Roles============================
			fromAssocBuilder = new EdmAssociationEnd.Builder();
			// Build the name for the from role
			fromName = tableName + "_" + fromEntity + "_" + "Source";
			fromAssocBuilder.setRole(fromName);
			// In this loop the current table is the referenced one, yet it is still the source
			// end. The multiplicities below mirror the first loop: the referencing table's end
			// gets the uniqueness-based multiplicity.
			fromAssocBuilder.setType(entityTypeBuilder);// Current table is always the from in this case
			// ====================Build the To side of the role=============================
			toAssocBuilder = new EdmAssociationEnd.Builder();
			// Build the name for the to role
			toName = tableName + "_" + fromEntity + "_" + "Target";
			toAssocBuilder.setRole(toName);
			toAssocBuilder.setType(info.eTypeBuildersMap.get(fromEntity));
			
			if (fkMetadata.getIsSelfReference()) {
				// Handle self reference
				if (fkMetadata.getIsNullable()) {
					if (fkMetadata.getIsUnique()) {
						// Zero to One --- null
						toAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
					}
					else {
						// Zero to Many --- null
						toAssocBuilder.setMultiplicity(EdmMultiplicity.MANY);
					}
					
					// Zero to One --- null
					fromAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
				}
				else {
					if (fkMetadata.getIsUnique()) {
						// One to One --- not null
						toAssocBuilder.setMultiplicity(EdmMultiplicity.ONE);
					}
					else {
						// One to Many --- not null
						toAssocBuilder.setMultiplicity(EdmMultiplicity.MANY);
					}
					// One to One --- not null
					fromAssocBuilder.setMultiplicity(EdmMultiplicity.ONE);
				}
			}
			else {// Not self reference
				// The current end follows nullability, 0..1 or 1. The referencing end follows
				// uniqueness, 0..1 or many. As in the first loop, a non-null unique self reference
				// gives 1 instead.
				if (fkMetadata.getIsNullable()) {
					fromAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
					if (fkMetadata.getIsUnique()) {
						// One to Zero --- null, unique
						toAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
					}
					else {
						// One to Many --- null, not unique
						toAssocBuilder.setMultiplicity(EdmMultiplicity.MANY);
					}
				}
				else {
					fromAssocBuilder.setMultiplicity(EdmMultiplicity.ONE);
					if (fkMetadata.getIsUnique()) {
						// Zero to One --- not null, unique
						toAssocBuilder.setMultiplicity(EdmMultiplicity.ZERO_TO_ONE);
					}
					else {
						// Zero to Many --- not null, not unique
						toAssocBuilder.setMultiplicity(EdmMultiplicity.MANY);
					}
				}
			}
			// ===================Build the Association=======================
			EdmAssociation.Builder assocBuilder = new EdmAssociation.Builder();
			assocBuilder.setEnds(fromAssocBuilder, toAssocBuilder);
			assocBuilder.setName(associationName);
			assocBuilder.setNamespace(info.namespace);
			
			// ==========Build the navigation property and add it to the to entity type=============
			EdmNavigationProperty.Builder navPropBuilder = EdmNavigationProperty.newBuilder(navPropName);
			navPropBuilder.setRelationship(assocBuilder);
			navPropBuilder.setFromTo(fromAssocBuilder, toAssocBuilder);
			
			// Add navigation property to entity type
			listOfNavPropBuilders.add(navPropBuilder);
			
			// Create a builder for the from end of the association set end
			fromSetEndBuilder = new EdmAssociationSetEnd.Builder();
			// Setup from end role and entity set
			fromSetEndBuilder.setRole(fromAssocBuilder);
			fromSetEndBuilder.setEntitySet(entitySetBuilder);
			
			// Create a builder for the to end of the association set end
			toSetEndBuilder = new EdmAssociationSetEnd.Builder();
			// Setup to end role and entity set
			toSetEndBuilder.setRole(toAssocBuilder);
			// The entity from which the exported keys are coming from
			toSetEndBuilder.setEntitySet(info.eSetBuildersMap.get(fromEntity));
			
			// Build the association set
			EdmAssociationSet.Builder assocSetBuilder = new EdmAssociationSet.Builder();
			assocSetBuilder.setName(associationName);
			assocSetBuilder.setEnds(fromSetEndBuilder, toSetEndBuilder);
			assocSetBuilder.setAssociation(assocBuilder);
			
			// Store the association and association set
			info.aSetBuilders.add(assocSetBuilder);
			info.assocBuilders.add(assocBuilder);
		}
        // Navigation properties from both loops are added in one call, after the loops. A table
        // with no included relationships receives an empty list.
        entityTypeBuilder.addNavigationProperties(listOfNavPropBuilders);
	}
	
	/**
	 * Builds the entity set and entity type for a table
	 * @param info The converter information object that stores the built entities
	 * @param tableMetadata The metadata of the table
	 * =====STEP 1: Create Entity Sets and Entity Types=====
	 *    A: Creates an entity set from the current table
	 *    B: Creates an entity type for the current table
	 */
	private void buildEntity(ConverterInfo info, TableMetadata tableMetadata) {
		// The entity set and type builders used to build the entities
        EdmEntitySet.Builder entitySetBuilder = new EdmEntitySet.Builder();
		// The OData name is the key for info.entities and both maps, and it is also the set and
		// type name. If two tables share an OData name, the set holds it once and the maps keep
		// the later builders, while the lists keep both.
		String tableName = tableMetadata.getODataName();
        EdmEntityType.Builder entityTypeBuilder = new EdmEntityType.Builder();
			// ================Add the set name to the model's entity sets================
			info.entities.add(tableName);
			
			// ==========Set entity set name and entity set's entity type name======================
			entitySetBuilder.setEntityTypeName(tableName);
			// ====================SET ENTITY SET NAME=============================
			entitySetBuilder.setName(tableName);
			// ====================SET ENTITY TYPE NAME=============================
			entityTypeBuilder.setName(tableName);
			// ========================SET SCHEMA NAMESPACE===========================
			entityTypeBuilder.setNamespace(info.namespace);
			
			// =====STEP 3: Sets Key and Properties======
			buildProperties(entityTypeBuilder, tableMetadata);
			
			// ================Add entity types to list=====================
			info.eTypeBuilders.add(entityTypeBuilder);
			
			// =============Add entity type builder to global map=============
			info.eTypeBuildersMap.put(tableName, entityTypeBuilder);
		
		// ===================Setting entity type for entity set=============
		entitySetBuilder.setEntityType(entityTypeBuilder);
		
		// =================Add entity set to list of entitysets==============
		info.eSetBuilders.add(entitySetBuilder);
		
		// ===============Add entity set to global map=================
		info.eSetBuildersMap.put(tableName, entitySetBuilder);
	}
	
	/**
	 * A structure to keep track of all the metadata currently created
	 * during a single conversion.
	 */
	private static class ConverterInfo {
		// All entity sets
		public List<EdmEntitySet.Builder> eSetBuilders = new LinkedList<EdmEntitySet.Builder>();
		// All association sets
		public List<EdmAssociationSet.Builder> aSetBuilders = new LinkedList<EdmAssociationSet.Builder>();
		// All entity types
		public List<EdmEntityType.Builder> eTypeBuilders = new LinkedList<EdmEntityType.Builder>();
		// All associations
		public List<EdmAssociation.Builder> assocBuilders = new LinkedList<EdmAssociation.Builder>();
		
		// Used to store the current entity type for a given entity
		public HashMap<String, EdmEntityType.Builder> eTypeBuildersMap = new HashMap<String, EdmEntityType.Builder>();
		// Used to store the current entity set for a given entity
		public HashMap<String, EdmEntitySet.Builder> eSetBuildersMap = new HashMap<String, EdmEntitySet.Builder>();
		// The namespace of the schema
		public String namespace = null;
		// The name of the container
		public String entityContainer = null;
		// Names of all entities that are included in the container
		public Set<String> entities = new HashSet<String>();
		
		/**
		 * Each conversion creates its own instance, so the shared singleton keeps no per-call
		 * state.
		 */
		public ConverterInfo() {
		}
	}
	
}

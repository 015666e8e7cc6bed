package com.sybase.odata.producer.odata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmType;

/**
 * A path segment naming an entity type. When the URI gave a key predicate, it carries an entity
 * built from the key values.
 */
public class EntityPathSegment extends ResourcePathSegment
{
    private ODataEntity oe;

    private boolean hasParen;
    
    private boolean hasKeyPredicate;
    
    private EdmNavigationProperty navProp;

    /**
     * Get an instance.
     * @param type the segment type
     * @param oe the entity
     * @param hasParen indicates that a '(' followed the entity in the request URI
     * @param hasKeyPredicate indicates that a key predicate followed the entity in the request URI
     * @param navProp the navigation property
     */
    private EntityPathSegment(PathSegmentType type, ODataEntity oe, boolean hasParen, 
            boolean hasKeyPredicate, EdmNavigationProperty navProp)
    {
        super(type);

        this.oe = oe;
        this.hasParen = hasParen;
        this.hasKeyPredicate = hasKeyPredicate;
        this.navProp = navProp;
    }

    /**
     * Build an EntityPathSegment.
     * @param metadata the OData metadata
     * @param type the segment type
     * @param eType the EdmEntityType
     * @param keys a map of key fields
     * @param parVar indicates that a '(' followed the entity in the request URI
     * @param navProp a navigation property
     * @return the EntityPathSegment
     * @throws ODataException for unresolved keys, missing values, etc.
     */
    public static EntityPathSegment buildEntityPathSegment(ODataMetadata metadata, PathSegmentType type, 
            EdmEntityType eType, Map<String, String> keys, boolean parVar, 
            EdmNavigationProperty navProp) throws ODataException
    {
        ODataEntity ret = null;
        EdmEntitySet es;
        OEntity oe = null;
        String value;
        List<OProperty<?>> explicitValues = null;
        List<String> keyNames;
        List<OLink> linkList = Collections.emptyList();

        es = metadata.getMetadata().getEdmEntitySet(eType);
        // Null keys means there was no key predicate. The segment then carries only the entity
        // type, with no OEntity.
        if (keys != null)
        {
            URLTypeParser parser = URLTypeParser.getInstance();
            
            explicitValues = new ArrayList<OProperty<?>>(keys.size());
            keyNames = eType.getKeys();
            // The number of predicate values must equal the number of key properties. For example,
            // a type with two keys and a one-value predicate fails with 30041.
            if (keyNames.size() != keys.size())
            {
                throw new ODataException(30041);
            }
            for (String keyName : keyNames)
            {
                EdmProperty prop = eType.findProperty(keyName);
                EdmType eT = prop.getType();

                value = keys.get(keyName);
                if (value == null)
                {
                    // A value given without a name is looked up under "__unnamed_key". Because the
                    // sizes already match, it is accepted only for a single-key type.
                    if (keys.size() == 1)
                    {
                        value = keys.get("__unnamed_key");
                    }
                    if (value == null)
                    {
                        throw new ODataException(30017, new Object[]{keyName});
                    }
                }
                // A value that does not parse as the key property's type is reported as 30070,
                // carrying the parser's message.
                try
                {
                    explicitValues.add(
                            parser.parseSimple(keyName, eT.getFullyQualifiedTypeName(), value));
                }
                catch (ODataException e)
                {
                    throw new ODataException(30070, new Object[]{e.getMessage()});
                }
            }
            // The key is inferred from the parsed values. The entity holds only its key properties
            // and no links.
            oe = OEntities.create(es, eType, OEntityKey.infer(es, explicitValues), explicitValues, linkList);
            ret = new ODataEntity(oe);
        }
        else
        {
            ret = new ODataEntity(eType);
        }
        
        // hasKeyPredicate is true exactly when keys were given, even if hasParen is false.
        return new EntityPathSegment(type, ret, parVar, (keys != null), navProp);
    }

    /**
     * Get the entity.
     * @return the ODataEntity
     */
    public ODataEntity getEntity()
    {
        return this.oe;
    }

    /**
     * Get the navigation property.
     * @return the navigation property
     */
    public EdmNavigationProperty getNavigationProperty()
    {
        return this.navProp;
    }

    /**
     * We need to know if there was a ParVar in the URL
     * @return true if a ParVar segment followed the resource in the request URI
     */
    public boolean hasParen()
    {
        return this.hasParen;
    }

    /**
     * We need to know if there was a Key Predicate in the URL
     * @return true if a predicate followed the resource in the request URI
     */
    public boolean hasKeyPredicate()
    {
        return this.hasKeyPredicate;
    }

    /**
     * Accept the visitor
     * @param visitor
     * @return void
     */
    @Override
    public void accept(IVisitor visitor) throws ODataException
    {
        visitor.visit(this);
    }
}

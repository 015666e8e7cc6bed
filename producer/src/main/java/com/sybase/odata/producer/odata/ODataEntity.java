package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.ODataPathSegment;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.odata4j.core.CoreException;
import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OEntityKey;
import org.odata4j.core.OLink;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.Entry;
import org.odata4j.format.FormatParser;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.Settings;
import org.odata4j.format.json.JsonEntryFormatParser;
import org.odata4j.format.json.JsonPropertyFormatParser;
import org.odata4j.format.json.JsonPropertyFormatWriter;
import org.odata4j.format.xml.AtomEntryFormatParser;
import org.odata4j.format.xml.XmlPropertyFormatParser;
import org.odata4j.format.xml.XmlPropertyFormatWriter;
import org.odata4j.producer.Responses;

/**
 * Wraps an OEntity together with its entity type. The entity is null when only the type is known,
 * and then the write methods cannot be used.
 */
public class ODataEntity
{
    // The entity
    private OEntity entity;
    
    // The entity type
    private EdmEntityType eType;
    
    /**
     * Get an instance.
     * @param entity the OEntity
     */
    public ODataEntity(OEntity entity)
    {
        this.entity = entity;
        eType = entity.getEntityType();
    }
    
    /**
     * Get an instance.
     * This Constructor is used for null entities.
     * @param et the entity type
     */
    public ODataEntity(EdmEntityType et)
    {
        this.eType = et;
        this.entity = null;
    }

    /**
     * Build a ODataEntity instance from a request body.
     * @param metadata the OData metadata
     * @param request the request
     * @param ent the OData entity to which to add the data (required for UPDATE)
     * @param rdr the request stream
     * @return the entity
     * @throws ODataException for errors
     */
    public static ODataEntity buildODataEntity(ODataMetadata metadata, ODataRequest request, ODataEntity ent, 
            RequestWrapper rdr) throws ODataException
    {
        OEntity oEnt;
        OEntityKey key = null;
        String entSetName = request.getBaseRequestInfo().getEntitySetName();
        // Ent being null marks an insert. This only chooses which error code a CoreException with
        // code 1 becomes.
        boolean insert = (ent == null);
        
        // Strip off the entity container prefix
        String pref = request.getEntityContainer() + ".";
        int prefLen = pref.length();
        if (entSetName.startsWith(pref) && (entSetName.length() > prefLen))
        {
            entSetName = entSetName.substring(prefLen);
        }

        // For an update, the existing entity's key is passed to the parsers, so the body is bound
        // to that entity.
        key = (null == ent)? null : ent.entity.getEntityKey();
        
        // A body with zero or unknown (negative) length is rejected before any parsing is
        // attempted.
        if (rdr.getContentLength() <= 0)
        {
            throw new ODataException(30095);
        }
        try
        {
            if (request.getRequestType() == ODataRequest.RequestType.UPDATE_VALUE)
            {
                oEnt = getOEntityForUpdateValue(metadata, request, entSetName, key, rdr);
            }
            else if (request.getRequestType() == ODataRequest.RequestType.UPDATE_PROPERTY)
            {
                oEnt = getOEntityForUpdateProperty(metadata, request, entSetName, key, rdr);
            }
            else
            {
                oEnt = getOEntity(metadata, request, entSetName, key, rdr);
            }
        }
        catch (CoreException e)
        {
            // Only CoreException code 1 is mapped: to 30127 for an insert, or 30062 for an update.
            // Other codes propagate unchanged.
            if (e.getErrorCode() == 1)
            {
                if (insert)
                {
                    throw new ODataException(30127);
                }
                else
                {
                    throw new ODataException(30062);
                }
            }
            else
            {
                throw e;
            }
        }
        
        // A parser that yields no entry is reported like a parse failure (30068).
        if (oEnt == null)
        {
            throw new ODataException(30068);
        }
        // Key properties missing from the body are filled in from the entity key, and any present
        // ones are checked against it.
        return new ODataEntity(addKeys(oEnt));
    }

    /**
     * Build an OEntity from a request body for a POST or PUT
     * @param metadata the OData metadata
     * @param request the request
     * @param entSetName the entity set name
     * @param key the OEntity key
     * @param rdr the request stream
     * @return the built OEntity
     * @throws ODataException for invalid values, etc.
     * @throws CoreException for xmlStreamExceptions
     */
    private static OEntity getOEntity(ODataMetadata metadata, ODataRequest request, String entSetName, OEntityKey key, RequestWrapper rdr)
        throws ODataException, CoreException
    {
        OEntity oEnt;
        Entry entry = null;
        FormatParser fParser;

        // Any input format other than JSON is parsed as Atom.
        if (request.getInputFormat() == ODataRequest.Format.JSON)
        {
            fParser = new JsonEntryFormatParser(new Settings(request.getInputVersion(), 
                    metadata.getMetadata(), entSetName, key, null, false));
        }
        else
        {
            fParser = new AtomEntryFormatParser(metadata.getMetadata(), entSetName, key, null);
        }
        try
        {
            entry = (Entry) fParser.parse(rdr.getReader());
        }
        catch (CoreException e)
        {
            // Need to catch CoreException first and let it be caught by
            // the enclosing method. Otherwise, you get the inappropriate
            // "unable to construct entity" exception.
            throw e;
        }
        catch (Exception e)
        {
            throw new ODataException(30068);
        }

        oEnt = (entry == null)? null : entry.getEntity();

        return oEnt;
    }
    
    /**
     * Build an OEntity from a request body for a PUT with "/$value"
     * @param metadata the OData metadata
     * @param request the request
     * @param entSetName the entity set name
     * @param key the OEntity key
     * @param rdr the request stream
     * @return the built OEntity
     * @throws ODataException for invalid values, etc.
     */
    private static OEntity getOEntityForUpdateValue(ODataMetadata metadata, ODataRequest request, String entSetName, OEntityKey key, RequestWrapper rdr)
        throws ODataException
    {
        OEntity oEnt;
        List<OLink> linkList = Collections.emptyList();
        List<OProperty<?>> properties = new LinkedList<OProperty<?>>();
        EdmEntitySet es;
        ValueParser parser;
        EdmProperty prop;
        OProperty<?> oProp;

        es = metadata.getMetadata().getEdmEntitySet(entSetName);
        prop = request.getProperty();
        parser = ValueParser.getInstance();
        // A $value body is parsed as the bare value of the requested property's type. The
        // resulting entity carries that one property plus the key.
        oProp = parser.parseSimple(prop.getName(), prop.getType().getFullyQualifiedTypeName(), rdr);
        properties.add(oProp);
        oEnt = OEntities.create(es, key, properties, linkList);

        return oEnt;
    }
    
    /**
     * Build an OEntity from a request body for a PUT with a Property.
     * @param metadata the OData metadata
     * @param request the request
     * @param entSetName the name of the entity set
     * @param key the OEntity key
     * @param rdr the request stream
     * @return the built OEntity
     * @throws ODataException for invalid values, etc.
     * @throws CoreException for xmlStreamExceptions
     */
    private static OEntity getOEntityForUpdateProperty(ODataMetadata metadata, ODataRequest request, String entSetName, OEntityKey key, RequestWrapper rdr)
        throws ODataException, CoreException
    {
        OEntity oEnt;
        OProperty<?> oProp;
        List<OLink> linkList = Collections.emptyList();
        List<OProperty<?>> properties = new LinkedList<OProperty<?>>();
        EdmEntitySet es;
        FormatParser fParser = null;

        es = metadata.getMetadata().getEdmEntitySet(entSetName);
        if (request.getInputFormat() == ODataRequest.Format.JSON)
        {
            fParser = new JsonPropertyFormatParser(new Settings(request.getInputVersion(), 
                    metadata.getMetadata(), entSetName, key, null, false));
        }
        else
        {
            fParser = new XmlPropertyFormatParser(metadata.getMetadata(), entSetName);
        }
        try
        {
            oProp = (OProperty<?>) fParser.parse(rdr.getReader());
        }
        catch (NullPointerException e) 
        {
            throw e;
        }
        catch (CoreException e)
        {
            // Need to catch CoreException first and let it be caught by
            // the enclosing method. Otherwise, you get the inappropriate
            // "unable to construct entity" exception.
            throw e;
        }
        catch (Exception e)
        {
            throw new ODataException(30068);
        }
        // The entity carries only the parsed property. Other properties are not part of the
        // update.
        properties.add(oProp);
        
        oEnt = OEntities.create(es, key, properties, linkList);

        return oEnt;
    }

    /**
     * Build a ODataEntity instance from a Uri in a message body
     * @param metadata the OData metadata
     * @param request the request message
     * @param ent the entity
     * @param link the OLink
     * @return the built entity
     * @throws ODataException for unresolved URLs
     */
    public static ODataEntity buildODataEntity(ODataMetadata metadata, ODataRequest request, ODataEntity ent, OLink link)
        throws ODataException
    {
        String linkName, href, relHref;
        ResourcePath rPath = null;
        
        linkName = link.getTitle();
        href = link.getHref();
        
        relHref = href;
        
        String dataService = request.getServiceRoot();

        // The link name is case-sensitive, so let's see if the EntityType
        // recognises the link name.
        if (ent.entity.getEntityType().findDeclaredNavigationProperty(linkName) == null)
        {
            throw new ODataException(30015,
                    new Object[]{linkName});
        }
 
        // An absolute href under the service root is reduced to a path relative to it.
        if (relHref.startsWith(dataService))
        {
            relHref = relHref.replace(dataService, "");
        }
        // An href equal to the service root leaves no path to resolve.
        if (relHref.equals(""))
        {
            throw new ODataException(30053,
                    new Object[]{link.getHref()});
        }

        // Build the resource path from the Uri in the Content Body
        try
        {
            rPath = ResourcePath.buildResourcePath(metadata, 
                    ODataPathSegment.buildPathSegmentList(relHref).iterator(),
                    request.getEntityContainer());
        }
        catch (UnresolvedException e)
        {
            // Unresolvable segments give 30053. Other path errors give 30067 with the cause's
            // message.
            throw new ODataException(30053,
                    new Object[]{link.getHref()});
        }
        catch (ODataException e)
        {
            throw new ODataException(30067,
                    new Object[]{link.getHref(), e.getMessage()});
        }

        // Visit each segment in the path and build up the ODataEntity
        LinkVisitor visitor = new LinkVisitor(href);
        // The visitor accepts exactly one entity segment, and it must not be an entity set. Any
        // other segment throws 30066.
        for (Iterator<ResourcePathSegment> segIter = rPath.iterator(); segIter.hasNext();)
        {
            segIter.next().accept(visitor);
        }

        // Did we resolve the entity?
        if (visitor.oe == null)
        {
            throw new ODataException(30053,
                    new Object[]{link.getHref()});
        }
        return visitor.oe;
    }

    /*
     * Path segment visitor to capture the ODataEntity for a bind link URL.
     */
    static private class LinkVisitor implements ResourcePathSegment.IVisitor
    {
        /**
         * Set once, from the single accepted entity segment.
         */
        public ODataEntity oe = null;
        
        private String href;
        
        /**
         * Get an instance.
         * @param href the href URL
         */
        public LinkVisitor(String href)
        {
            this.href = href;
        }

        @Override
        public void visit(SimplePathSegment segment) throws ODataException
        {
            throw new ODataException(30066, new Object[]{this.href});
        }

        @Override
        public void visit(EntityPathSegment segment) throws ODataException
        {
            PathSegmentType type = segment.getType();

            // oe is already non-null if the path holds more than one
            // entity segment, for example <nav1> <nav2>
            if (this.oe != null)
            {
                throw new ODataException(
                        30066,
                        new Object[]{this.href});
            }
            // A bind link must address a single entity, so a whole entity set is rejected.
            if (type == PathSegmentType.ENTITY_SET)
            {
                throw new ODataException(30066, 
                        new Object[]{this.href});
            }
            this.oe = segment.getEntity();
        }

        @Override
        public void visit(PropertyPathSegment segment) throws ODataException
        {
            throw new ODataException(30066, 
                    new Object[]{this.href});
        }
    }

    /**
     * Get the OEntity
     * @return the OEntity
     */
    public OEntity getEntity()
    {
        return this.entity;
    }

    /**
     * Get the EdmEntityType.
     * @return the entity type
     */
    public EdmEntityType getEntityType()
    {
        return this.eType;
    }

    /**
     * Write the entity to the output stream as the response to an insert,
     * with a deferred link for each declared navigation property.
     * @param request the request
     * @param wrtr the output Writer
     * @throws ODataException for invalid requests
     * @returns void
     */
    public void writeInsertEntityResponse(ODataRequest request, Writer wrtr)
        throws ODataException
    {
        ODataEntityWriter oWrtr;
        
        oWrtr = new ODataEntityWriter(request, wrtr);
        
        // Start and end must pair around the entity, and links go between startEntity and
        // endEntity.
        oWrtr.start();
        oWrtr.startEntity(this);
        
        // One deferred link is written for each declared navigation property, with no inline
        // content. This requires a non-null entity.
        for (EdmNavigationProperty navProp : this.entity.getEntityType().getDeclaredNavigationProperties())
        {
            oWrtr.writeDeferredLink(ODataLink.buildODataLink(this, navProp.getName(), true));
        }
        oWrtr.endEntity();
        oWrtr.end();
    }
    
    /**
     * Write the value of an entity's property to the stream in the given
     * encoding; binary values are written as they are.
     * @param request the request
     * @param fieldName the field name
     * @param oStream the stream to which to write the value
     * @param encoding the encoding
     * @throws ODataException if the value is null or the encoding is not supported
     * @throws IOException if there are problems writing to the stream
     */
    public void writePropertyValueResponse(ODataRequest request, String fieldName, OutputStream oStream, String encoding)
        throws ODataException, IOException
    {
        EdmType eType;
        OProperty<?> oProp;
        
        oProp = this.entity.getProperty(fieldName);
        eType = oProp.getType();
        Object value = oProp.getValue();
        // A null value has no raw representation, so it is reported as 30019 rather than written
        // as empty.
        if (value == null)
        {
            throw new ODataException(30019);
        }
        // Binary values are written as raw bytes. Anything else is written as its toString text in
        // the given encoding, for example Int32 42 in UTF-8 becomes the two bytes of "42".
        if (eType == EdmSimpleType.BINARY)
        {
            oStream.write((byte[]) value);
        }
        else
        {
            try
            {
                byte[] bytes = value.toString().getBytes(encoding);
            
                oStream.write(bytes);
            }
            catch (UnsupportedEncodingException e)
            {
                throw new ODataException(30139, new Object[]{encoding});
            }
        }
    }

    /**
     * Write the field value for a property.
     * @param request the request
     * @param fieldName the field name
     * @param output the output
     * @return void
     * @throws IOException if there are problems writing to the stream
     */
    public void writePropertyResponse(ODataRequest request, String fieldName, Writer output)
        throws IOException
    {
        FormatWriter prop = null;
        OProperty<?> oProp;
        
        // Any output format other than JSON is written as XML.
        if (request.getOutputFormat() == ODataRequest.Format.JSON)
        {
            prop = new JsonPropertyFormatWriter(null);
        }
        else
        {
            prop = new XmlPropertyFormatWriter();
        }
        
        oProp = this.entity.getProperty(fieldName);
        
        prop.write(request.getURIInfo(), output, Responses.property(oProp));
    }

    /**
     * Add the key fields from the entity key that are missing from the
     * entity's properties, and check that present ones match the key.
     */
    private static OEntity addKeys(OEntity oEnt) throws ODataException
    {
        OEntityKey key = oEnt.getEntityKey();
        String value;
        List<OProperty<?>> properties = null;
        EdmProperty prop;
        EdmEntityType eType = oEnt.getEntityType();
        List<String> keyFields = eType.getKeys();
        OEntity oEnt2;
        OProperty<?> oProp, oProp2;
        EdmType eT;
        URLTypeParser parser;
        
        // With no key, the body is used as it is and nothing is checked.
        if (key != null)
        {
            try
            {
                parser = URLTypeParser.getInstance();
                
                // The key is split back into name and value pairs through its string form. A
                // single unnamed value is handled as in EntityPathSegment.
                Map<String, String> keysMap = ODataPathSegment.buildKeyPredicateMap(key.toKeyStringWithoutParentheses());

                for (String keyField : keyFields)
                {
                    prop = eType.findProperty(keyField);
                    eT = prop.getType();
                    value = keysMap.get(keyField);
                    if (value == null)
                    {
                        if (keysMap.size() == 1)
                        {
                            value = keysMap.get("__unnamed_key");
                        }
                        if (value == null)
                        {
                            throw new ODataException(30017, new Object[]{keyField});
                        }
                    }
                    try
                    {
                        oProp2 = parser.parseSimple(keyField, eT.getFullyQualifiedTypeName(), value);
                    }
                    catch (ODataException e)
                    {
                        throw new ODataException(30070, new Object[]{e.getMessage()});
                    }
                    try
                    {
                        // getProperty throws a RuntimeException with this message when the
                        // property is absent, and that case is treated as missing. Any other
                        // RuntimeException propagates.
                        oProp = oEnt.getProperty(keyField);
                    }
                    catch (RuntimeException e)
                    {
                        if (e.getMessage().equals("No elements match the predicate"))
                        {
                            oProp = null;
                        }
                        else
                        {
                            throw e;
                        }
                    }
                    // Missing key properties are appended to a copy of the body's properties. The
                    // copy is made on the first missing key, so the entity is rebuilt only when
                    // something was added.
                    if (oProp == null)
                    {
                        if (properties == null)
                        {
                            properties = new LinkedList<OProperty<?>>(oEnt.getProperties());
                        }
                        properties.add(oProp2);
                    }
                    else
                    { 
                        // A key property sent in the body must equal the key value, or the request
                        // fails with 30004.
                        if (!valueEquals(oProp, oProp2))
                        {
                            throw new ODataException(30004);
                        }
                    }
                }
                if (properties != null)
                {
                    // Rebuilt with the same entity set, type, key and links, so only the
                    // properties change.
                    oEnt2 = OEntities.create(oEnt.getEntitySet(), eType, key, properties, oEnt.getLinks());
                }
                else
                {
                    oEnt2 = oEnt;
                }
            }
            catch (UnresolvedException e)
            {
                throw new ODataException(30070, new Object[]{e.getMessage()});
            }
        }
        else
        {
            // No Keys specified, so use the entire contents of the entity
            oEnt2 = oEnt;
        }

        return oEnt2;
    }
    
    /**
     * Compare two OProperties for equality
     */
    private static boolean valueEquals(OProperty<?> prop1, OProperty<?> prop2)
    {
        Object v1, v2;
        boolean ret = false;
        
        // Properties of different types are never equal, even if their values would compare equal.
        if (prop1.getType().equals(prop2.getType()))
        {
            v1 = prop1.getValue();
            v2 = prop2.getValue();
            // Two null values are equal. A null and a non-null value are not.
            if (v1 == null)
            {
                ret = (v2 == null);
            }
            else if (v2 != null)
            {
                // Byte arrays are compared by content, because equals on arrays compares identity.
                if (EdmSimpleType.BINARY.equals(EdmType.getSimple(prop1.getType().getFullyQualifiedTypeName())))
                {
                    ret = Arrays.equals((byte[]) v1, (byte[]) v2);
                }
                else
                {
                    ret = v1.equals(v2);
                }
            }
        }
        
        return ret;
    }
}

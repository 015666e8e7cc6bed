/*
 * Serves OData DELETE requests for an entity, a link between two entities, or a property value,
 * after the base handler has parsed the request into odataRequest. handleRequestImpl refuses every
 * request when the producer config is read-only, then dispatches on the request type, and sets 204
 * No Content once the chosen branch returns without throwing. Each branch first calls existsCheck
 * on the resource path, so a missing entity fails before any delete runs. It then builds a
 * database request, executes it on the shared conn, and translates selected UnresolvedException
 * codes into ODataException codes.
 */
package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DeleteEntry;
import com.sybase.odata.producer.database.IDBRequest;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to perform DELETE operations
 *
 */
public class DeleteHandler extends AbstractHandler
{
    /**
     * Used for a direct HTTP request; all handler state is set up by AbstractHandler from the
     * servlet request and response.
     */
    public DeleteHandler(final ProducerConfig odpConfig,
            final HttpServletRequest req, final HttpServletResponse resp)
    {
        super(odpConfig, req, resp);
    }
    
    /**
     * Used for one operation inside a batch, taking a connection and already loaded database and
     * OData metadata from the caller.
     */
    public DeleteHandler(final Connection conn, final ProducerConfig odpConfig, final BatchOperation operation, 
            final Metadata dbMetadata, final ODataMetadata oDataMetadata)
    {
        super(conn, odpConfig, operation, dbMetadata, oDataMetadata);
    }

    @Override
    protected void handleRequestImpl() throws IOException, ODataException, UnresolvedException
    {
        // The read-only check comes before the type switch, so even request types that fall to the
        // default branch get 403 rather than 204.
        if (producerConfig.isReadOnly())
            throw new ODataException(HttpStatus.FORBIDDEN, 30088);
        switch (odataRequest.getRequestType())
        {
            case DELETE_ENTITY:
                handleDeleteEntityRequest();
                break;
                
            case DELETE_LINK:
                handleDeleteLinkRequest();
                break;
            case DELETE_VALUE:
                handleDeleteValueRequest();
                break;
            // Unmatched request types do nothing here, yet still reach the 204 status set below.
            default:
                break;
        }
            
        // Reached only if no branch threw; any exception leaves the status unset here.
        response.setStatus(HttpStatus.NO_CONTENT);
    }
    
    private void handleDeleteEntityRequest() throws ODataException, UnresolvedException
    {
        IDBRequest delEntry;
        
        //now, we need to do the following:
        //1. Check that the entity exists
        //2. Remove the entity
        //3. Report 204 on success

        //1. Check that the entity exists
        final DBEntry exists = existsCheck(getSourceEntityResourcePath());
        
        //2. Remove the entity
        delEntry = new DeleteEntry();
        // The statement is built from the DBEntry that existsCheck just returned, so the delete
        // targets the entry that was found.
        delEntry.buildSqlStmt(exists);
        
        try 
        {
        	delEntry.execute(conn);
        } 
        catch (UnresolvedException e)
        {
            // Only code 40011 is translated, into ODataException 30084; every other
            // UnresolvedException propagates unchanged.
            switch(e.getCode()) {
            case 40011:
                throw new ODataException(30084);
            default:
                throw e;
            }
        } 
    }

    private void handleDeleteLinkRequest() throws ODataException, UnresolvedException
    {
        IDBRequest subrequest = null;
        final ODataRequestConverter converter = ODataRequestConverter.getInstance();
        DBEntry source = null;
        DBEntry target = null;
        
        //first, verify that source (first part of the resource path)
        //and target (second part of the resource path) entities exist
        source = existsCheck(getSourceEntityResourcePath());
        // The target lookup walks the whole resource path, while the source lookup above uses
        // getSourceEntityResourcePath.
        target = existsCheck(odataRequest.getResourcePath().iterator());

        //then, delete the link if existent
        subrequest = converter.convertToDeleteForeignKeyRequest(odataRequest, source, target);
        
        try
        {
            subrequest.execute(conn);
        }
        catch (final UnresolvedException e)
        {
            // Code 40018 becomes ODataException 30146, the same mapping handleDeleteValueRequest
            // uses; any other code is rethrown.
            switch (e.getCode())
            {
                case 40018:
                    throw new ODataException(30146);
                default:
                    throw e;
            }
        }
    }

    /**
     * Deletes one property value of an existing entity through a property request built by the
     * converter from odataRequest and the found entry.
     */
    private void handleDeleteValueRequest() throws ODataException, UnresolvedException
    {
        IDBRequest subrequest = null;
        final ODataRequestConverter converter = ODataRequestConverter.getInstance();
        DBEntry source = null;
        
        // first, check if source entity exists
        source = existsCheck(getSourceEntityResourcePath());

        // delete the value
        subrequest = converter.convertToDeletePropertyRequest(odataRequest, source);

        try
        {
            subrequest.execute(conn);
        }
        catch (final UnresolvedException e)
        {
            switch (e.getCode())
            {
                case 40018:
                    throw new ODataException(30146);
                default:
                    throw e;
            }
        }
    }
}

package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.converter.ODataEntityConverter;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.IDBRequest;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.odata.ODataRequest;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.sql.Connection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles update (PUT, PATCH and MERGE) requests
 */
public class UpdateHandler extends AbstractHandler
{
  /**
   * Passed to the update converter for UPDATE_ENTITY requests only. Other update kinds ignore it
   * and always use the partial form.
   */
  private boolean isPatch = false;
  
  /**
   * Constructor called when processing a regular request
   * @param config OData producer configuration
   * @param request The HTTP request
   * @param response The HTTP response
   * @param isPatch If true this is a PATCH update, if false it's a PUT
   */
  public UpdateHandler(
    ProducerConfig config,
    HttpServletRequest request,
    HttpServletResponse response,
    boolean isPatch) 
  {
    super(config, request, response);
    this.isPatch = isPatch;
  }

  /**
   * Constructor called when processing a request from within a Batch
   * @param conn Connection to the database
   * @param config OData producer configuration
   * @param request The request as extracted from the batch
   * @param dbm Database metadata
   * @param odm OData metadata
   * @param isPatch If true this is a PATCH update, if false it's a PUT
   */
  public UpdateHandler(
    Connection conn,
    ProducerConfig config,
    BatchOperation request,
    Metadata dbm,
    ODataMetadata odm,
    boolean isPatch) 
  {
    super(conn, config, request, dbm, odm);
    this.isPatch = isPatch;
  }

  /* (non-Javadoc)
   * @see com.sybase.odata.producer.handler.AbstractHandler#handleRequestImpl()
   */
  @Override
  protected void handleRequestImpl()
    throws IOException, ODataException, UnresolvedException 
  {
    // Checked first, so both link and entity updates are refused before any row is resolved or
    // changed.
    if (producerConfig.isReadOnly())
      throw new ODataException(HttpStatus.FORBIDDEN, 30088);

    // The 204 status is set only when neither branch throws, and no body is written on success.
    if (this.odataRequest.getRequestType() == 
        ODataRequest.RequestType.UPDATE_LINK)
    {
      handleUpdateLinkRequest();
    }
    else
    {
      handleUpdateRequest();
    }

    // If we get here without throwing an exception all is well
    response.setStatus(HttpStatus.NO_CONTENT);
  }

  /**
   * Handle a request to update an entity
   * @throws IOException if the response can't be written
   * @throws ODataException if the model is broken
   * @throws UnresolvedException 
   */
  private void handleUpdateRequest()
      throws IOException, ODataException, UnresolvedException 
  {
    List<IDBRequest> requests = null;
    DBEntry entry = null;

    // Resolve the sql target
    entry = existsCheck(getSourceEntityResourcePath());
    
    // Convert the DBEntry representing the target of the request to an
    // OData entity to get the key.
    ODataEntityConverter converter = ODataEntityConverter.getInstance();
    // The target's existing key seeds the entity the payload is read into, so the update is aimed
    // at the row resolved from the path.
    ODataEntity baseODataEntity = 
      converter.convertDBEntryToODataKey(
          odataMetadata, odataRequest.getBaseRequestInfo(), entry);

    // Instantiate the repackaged OData entity from the request 
    ODataEntity odataEntity = getODataEntity(baseODataEntity);
    
    // Convert the OData request to one or more database requests
    if (this.odataRequest.getRequestType() == 
        ODataRequest.RequestType.UPDATE_ENTITY)
    {
      if (isPatch)
      {
        requests =
            ODataRequestConverter.getInstance().convertToDBUpdateRequest(
                odataMetadata, dbMetadata,
                odataRequest, odataEntity, true);
      }
      else
      {
        requests =
            ODataRequestConverter.getInstance().convertToDBUpdateRequest(
                odataMetadata, dbMetadata,
                odataRequest, odataEntity, false);
      }
    }
    else
    {
      requests =
          ODataRequestConverter.getInstance().convertToDBUpdateRequest(
              odataMetadata, dbMetadata,
              odataRequest, odataEntity, true);
    }

    // Requests run in list order on the given connection, and nothing is committed or rolled back
    // here. For a batched call, the enclosing PostHandler decides that per part.
    try
    {
      // Execute the database requests
      for (IDBRequest request : requests)
      {
        request.execute(conn);
      }
    }
    catch (UnresolvedException ex)
    {
      // Same codes as the insert path, but 40007/40011 and 40018 map to update-specific messages.
      // Unknown codes are wrapped in an ODataException rather than rethrown.
      switch (ex.getCode())
      {
      case 40001:
        throw new ODataException(30054);
        
      case 40007:
      case 40011:
        throw new ODataException(30062);

      case 40008:
        throw new ODataException(30124);

      case 40024:
        throw new ODataException(30126);

      case 40018:
        throw new ODataException(30144);

      case 40026:
        throw new ODataException(30142);

      default:
        throw new ODataException(ex);
      }
    }
  }

  /**
   * Handle a request to update a link
   * @throws ODataException if the model is broken
   * @throws IOException if the response can't be written
   * @throws UnresolvedException 
   */
  private void handleUpdateLinkRequest()
      throws ODataException, IOException, UnresolvedException 
  {
    ODataRequestConverter requestConverter =
        ODataRequestConverter.getInstance();

    DBEntry sourceEntry = null;
    DBEntry targetEntry = null;
    IDBRequest updateKeyReq = null;

    // Get the db representation of the oData source resource
    sourceEntry = existsCheck(getSourceEntityResourcePath());

    // Get the target db representation of the oData navigation property
    targetEntry = existsCheck(getLinkAsResourcePath().iterator());

    // Generate a db update request to create a link between the source
    // entity and the db table containing the target of the navigation
    // property
    updateKeyReq =
        requestConverter.convertToUpdateForeignKeyRequest(
          odataRequest, sourceEntry, targetEntry);

    try
    {
    updateKeyReq.execute(conn);
    }
    catch (UnresolvedException ex)
    {
      // Only 40018 is translated, to a different message than the one for link inserts. Other
      // codes pass through unchanged.
      if (ex.getCode() == 40018)
        throw new ODataException(30089);
      else
        throw ex;
    }
  }
}

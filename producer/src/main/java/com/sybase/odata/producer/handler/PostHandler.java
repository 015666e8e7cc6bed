package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.Batch;
import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.batches.BatchParser;
import com.sybase.odata.producer.batches.BatchPart;
import com.sybase.odata.producer.converter.ODataEntityConverter;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.DatabaseProduct;
import com.sybase.odata.producer.database.IDBRequest;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.odata.ResourcePath;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles POST requests
 */
public class PostHandler extends AbstractHandler
{
  /**
   * Constructor called when processing a regular request
   * @param config OData producer configuration
   * @param request The HTTP request
   * @param response The HTTP response
   */
  public PostHandler(
    ProducerConfig config,
    HttpServletRequest request,
    HttpServletResponse response) 
  {
    super(config, request, response);
  }

  /**
   * Constructor called when processing a request from within a Batch
   * @param conn Connection to the database
   * @param config OData producer configuration
   * @param request The request as extracted from the batch
   * @param dbm Database metadata
   * @param odm OData metadata
   */
  public PostHandler(
    Connection conn,
    ProducerConfig config,
    BatchOperation request,
    Metadata dbm,
    ODataMetadata odm) 
  {
    super(conn, config, request, dbm, odm);
  }

  /* (non-Javadoc)
   * @see com.sybase.odata.producer.handler.AbstractHandler#handleRequestImpl()
   */
  @Override
  protected void handleRequestImpl()
    throws IOException, ODataException, UnresolvedException
  {
    // INSERT_ENTITY and INSERT_LINK check the read-only flag before any database work, but BATCH
    // does not. Each batched operation goes through its own handler, so the flag is enforced
    // there. Any other request type falls to default and leaves the response untouched.
    switch (odataRequest.getRequestType())
    {
    case BATCH:
      handleBatchRequest();
      break;

    case INSERT_ENTITY:
      if (producerConfig.isReadOnly())
        throw new ODataException(HttpStatus.FORBIDDEN, 30088);

      handleInsertEntityRequest();
      break;

    case INSERT_LINK:
      if (producerConfig.isReadOnly())
        throw new ODataException(HttpStatus.FORBIDDEN, 30088);

      handleInsertLinkRequest();
      // A link insert answers 204 with no body. An entity insert sets 201 itself, because it also
      // writes the entity.
      response.setStatus(HttpStatus.NO_CONTENT);
      break;

    default:
      // Program error
      break;
    }
  }

  /**
   * Handle a batch operation
   * @throws IOException
   * @throws ODataException
   * @throws UnresolvedException
   */
  private void handleBatchRequest() 
    throws IOException, ODataException, UnresolvedException 
  {
    Batch batch = new BatchParser(request, response).parse();

    // The batch as a whole always answers 202. Failures are reported per part through
    // part.setError, not through this status.
    response.setStatus(HttpStatus.ACCEPTED);
    response.setContentType(batch.getContentType());

    // Each part is a unit of work on the shared connection. It is committed only if every
    // operation succeeded; otherwise everything it did is rolled back.
    for (BatchPart part = batch.getNext(); part != null; part = batch.getNext())
    {
      // Assume there's no problem until we find an operation that says
      // otherwise
      boolean commit = true;

      for (BatchOperation op = part.getNext(); op != null; op = part.getNext())
      {
        // Nested handlers get this handler's connection, so their statements join the transaction
        // that is committed or rolled back below.
        AbstractHandler handler = getBatchHandler(op);
        handler.handleRequest();

        if (op.hasError())
        {
          part.setError(op);
          commit = false;
          // After the first failing operation, the rest of the part is skipped and only that
          // operation's error is recorded.
          break;
        }
      }

      try
      {
        if (commit)
          conn.commit();
        else
          conn.rollback();
      }
      catch (SQLException ex)
      {
        // A failed commit or rollback ends the whole batch, and later parts are not processed.
        throw DBRuntimeDelegate.getSQLExceptionInterpreterInstance()
          .interpret(ex);
      }
    }
  }

  /**
   * Handle a request to insert an entity
   * @throws IOException if the response can't be written
   * @throws ODataException if the model is broken
   * @throws UnresolvedException 
   */
  private void handleInsertEntityRequest()
      throws IOException, ODataException, UnresolvedException 
  {
    DBEntry parentEntry = null;
    DBEntry entry = null;

    IDBRequest insertReq = null;

    Writer writer = response.getWriter();

    ODataEntityConverter entityConverter =
        ODataEntityConverter.getInstance();
    ODataRequestConverter requestConverter =
        ODataRequestConverter.getInstance();

    ResourcePath resourcePath = odataRequest.getResourcePath();
    int numEntities = resourcePath.getSize();
    // A path with more than one segment inserts through a navigation property. The parent is
    // resolved from every segment but the last, so its key can fill the new row's foreign key.
    if (numEntities > 1)
    {
      // We're inserting a navigation entity, so
      // retrieve the parent path so we can initialize
      // the foreign key.
      parentEntry = existsCheck(resourcePath.iterator(numEntities - 1));
    }

    // Instantiate the repackaged OData entity from the request
    ODataEntity odataEntity = getODataEntity(null);

    try
    {
      // Convert the OData request to database insert requests
      Collection<IDBRequest> col =
          requestConverter.convertToDBInsertRequest(
            odataMetadata, dbMetadata, odataRequest, odataEntity, parentEntry);

      Iterator<IDBRequest> requests = col.iterator();
      while (requests.hasNext())
      {
        // Requests run in collection order. insertReq keeps the last one, and its DBEntry becomes
        // the created entity returned to the client.
        insertReq = requests.next();
        insertReq.execute(conn);
      }

      entry = insertReq.getDBEntry();

      // Exported foreign keys are updated only after the insert, because they need the new row's
      // key held in entry.
      col = requestConverter.convertToModifyExportedForeignKeys(
          odataMetadata, dbMetadata, odataRequest,
          entry, odataEntity);
      requests = col.iterator();
      while (requests.hasNext())
      {
        IDBRequest modifyFKReq = requests.next();
        modifyFKReq.execute(conn);
      }
    }
    catch (UnresolvedException ex)
    {
      // Known database codes become OData errors, and unknown codes are rethrown unchanged. For
      // 40018 the result depends on the database product, so the same failure reads differently on
      // ASE.
      switch (ex.getCode())
      {
      case 40001:
        throw new ODataException(30054);
        
      case 40002:
        throw new ODataException(30063);

      case 40007:
      case 40011:
        throw new ODataException(30127);

      case 40008:
        throw new ODataException(30124);

      case 40018:
        if (DBRuntimeDelegate.getDatabaseProduct() == DatabaseProduct.ASE)
        {
          throw new ODataException(30063);
        }
        else
        {
          throw new ODataException(30145);
        }

      case 40024:
        throw new ODataException(30126);

      case 40026:
        throw new ODataException(30142);

      default:
        throw ex;
      }
    }

    // Convert the DBEntry to an ODataEntity so that we have an EntityConverter
    // to write the entity to the output stream.
    response.setStatus(HttpStatus.CREATED);
    // The status is set before anything is written, so it is not lost once the writer commits the
    // response.
    odataEntity = entityConverter.convertDBEntryToODataEntity(
            odataMetadata, odataRequest.getBaseRequestInfo(), entry);

    // If this was part of a batch request, and we have a Content-ID, assign
    // an HREF to the odata entity
    if (isBatchOperation && this.request.getHeader("Content-ID") != null)
      ((BatchOperation)this.request).assignContentID(odataEntity);

    // Service root, entity set name and key are joined with no separator added, so any separator
    // must already be part of these values.
    String location = odataRequest.getServiceRoot()
      + odataEntity.getEntity().getEntitySetName()
      + odataEntity.getEntity().getEntityKey();

    response.setHeader("Location", location);

    odataEntity.writeInsertEntityResponse(odataRequest, writer);
  }

  /**
   * Handle a request to insert a link
   * @throws ODataException if the model is broken
   * @throws IOException if the response can't be written
   * @throws UnresolvedException 
   */
  private void handleInsertLinkRequest()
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
      // Only 40018 is translated here, and to a different message than the one used for link
      // updates. Other codes pass through unchanged.
      if (ex.getCode() == 40018)
        throw new ODataException(30090);
      else
        throw ex;
    }
  }
  
  /**
   * Get a batch operation handler.
   * @param request The batch operation.
   * @return A handler for the operation.
   */
  private AbstractHandler getBatchHandler(BatchOperation request) 
  {
    AbstractHandler handler;
    
    // X-HTTP-METHOD is read only for POST, as in the servlet. There, MERGE or PATCH tunnels a
    // partial update, PUT a full one and DELETE a delete; any other value is treated as a plain POST.
    String method = request.getMethod();
    String override = request.getHeader("X-HTTP-METHOD");
    
    if ("POST".equalsIgnoreCase(method))
    {
      if ("MERGE".equalsIgnoreCase(override) || 
          "PATCH".equalsIgnoreCase(override))
          handler = new UpdateHandler(
              conn, producerConfig, request, dbMetadata, odataMetadata, true);
      else if ("PUT".equalsIgnoreCase(override))
        handler = new UpdateHandler(
            conn, producerConfig, request, dbMetadata, odataMetadata, false);
      else if ("DELETE".equalsIgnoreCase(override))
        handler = new DeleteHandler(
            conn, producerConfig, request, dbMetadata, odataMetadata);
      else
        handler = new PostHandler(
            conn, producerConfig, request, dbMetadata, odataMetadata);
    }
    else if ("PUT".equalsIgnoreCase(method))
    {
      // PUT is the only method mapped to a full update (isPatch false).
      handler = new UpdateHandler(
          conn, producerConfig, request, dbMetadata, odataMetadata, false);
    }
    else if ("PATCH".equalsIgnoreCase(method) ||
             "MERGE".equalsIgnoreCase(method))
    {
      handler = new UpdateHandler(
          conn, producerConfig, request, dbMetadata, odataMetadata, true);
    }
    else if ("DELETE".equalsIgnoreCase(method))
    {
      handler = new DeleteHandler(
          conn, producerConfig, request, dbMetadata, odataMetadata);
    }
    else
    {
      // Any method not matched above, including unknown ones, is handled as a read.
      handler = new GetHandler(
          conn, producerConfig, request, dbMetadata, odataMetadata);
    }
    
    // Data service versions are copied from the enclosing batch request into each operation's
    // handler.
    handler.setDataServiceVersions(odataRequest);
    
    return handler;
    
  }
}

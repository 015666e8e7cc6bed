/*
 * Runs one OData request, standalone or as one operation of a batch, and hands the actual work to
 * a subclass's handleRequestImpl. For a standalone request, handleRequest picks the response
 * charset, builds a JDBC URL from the configuration and optional Basic credentials, opens a
 * connection, takes database and OData metadata from MetadataCache or loads and caches it, checks
 * the DataServiceVersion headers, parses the ODataRequest, sets headers, runs the subclass and
 * commits, closing the connection in every case. A batch operation reuses the connection, metadata
 * and charset handed to its constructor and neither opens, commits nor closes a connection.
 * Failures become ODataException error bodies in JSON or XML; IOExceptions are rethrown.
 */
package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.converter.MetadataConverter;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.DBRuntimeDelegate;
import com.sybase.odata.producer.database.IMetadataLoader;
import com.sybase.odata.producer.database.JDBCSource;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataLink;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.odata.ODataRequest;
import com.sybase.odata.producer.odata.ODataRequest.Format;
import com.sybase.odata.producer.odata.ResourcePath;
import com.sybase.odata.producer.odata.ResourcePathSegment;
import com.sybase.odata.producer.util.CharsetUtil;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.HttpServletRequestWrapper;
import com.sybase.odata.producer.util.HttpServletResponseWrapper;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.ProducerConfig.AuthenticationType;
import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.ResponseWrapper;
import com.sybase.odata.producer.util.UnresolvedException;
import com.sybase.odata.producer.util.Verbosity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.odata4j.core.ODataVersion;
import org.odata4j.repack.org.apache.commons.codec.binary.Base64;

public abstract class AbstractHandler {
  
  /**
   * The response.
   */
  protected ResponseWrapper response;
  
  /**
   * The request.
   */
  protected RequestWrapper request;
  
  /**
   * The producer configuration.
   */
  protected ProducerConfig producerConfig;
  
  /**
   * The request.
   */
  protected ODataRequest odataRequest;
  
  /**
   * The {@link ODataMetadata} corresponding to the database.
   */
  protected ODataMetadata odataMetadata;
  
  /**
   * The {@link Metadata} corresponding to the database.
   */
  protected Metadata dbMetadata;
  
  /**
   * The connection.
   */
  protected Connection conn;
  
  /**
   * Flag if this request is within a batch.
   */
  protected boolean isBatchOperation;
  
  /**
   * Set only by the standalone constructor and null for batch operations; handleRequest wraps it
   * into request.
   */
  protected HttpServletRequest rawRequest;
  
  /**
   * The response charset.
   */
  protected String responseCharset;
  
  /**
   * The input version.
   */
  protected ODataVersion inputVersion;
  
  /**
   * The output version.
   */
  protected ODataVersion outputVersion;

  /**
   * Create a new handler for a single request
   * 
   * @param producerConfig  the ProducerConfig to use
   * @param rawRequest    the HTTPServletRequest
   * @param response    the HTTPServletResponse to write to
   */
  protected AbstractHandler(ProducerConfig producerConfig, HttpServletRequest rawRequest, HttpServletResponse response) {
    // request is left null here; handleRequest creates the wrapper from rawRequest.
    this.rawRequest = rawRequest;
    this.response = new HttpServletResponseWrapper(response);
    this.producerConfig = producerConfig;
    this.odataRequest = null;
    odataMetadata = null;
    dbMetadata = null;
    conn = null;
    isBatchOperation = false;
    request = null;
    responseCharset = null;
    inputVersion = Constants.CURRENT_ODATA_VERSION;
    outputVersion = Constants.CURRENT_ODATA_VERSION;
  }
  
  /**
   * Create a new handler for processing a request within a batch
   * 
   * @param conn    the database connection to use
   * @param producerConfig  the ProducerConfig to use
   * @param operation    the BatchOperation to process
   * @param dbMetadata  the database Metadata to use
   * @param odataMetadata  the ODataMetadata to use
   */
  protected AbstractHandler(Connection conn, ProducerConfig producerConfig, 
    BatchOperation operation, Metadata dbMetadata, ODataMetadata odataMetadata) {
    // The batch operation serves as both request and response wrapper.
    this.request = operation;
    this.response = operation;
    this.producerConfig = producerConfig;
    this.odataRequest = null;
    this.odataMetadata = odataMetadata;
    this.dbMetadata = dbMetadata;
    this.conn = conn;
    this.isBatchOperation = true;
    rawRequest = null;
    // The charset is taken from the batch operation instead of from an Accept-Charset header.
    responseCharset = operation.getResponseCharset();
    inputVersion = Constants.CURRENT_ODATA_VERSION;
    outputVersion = Constants.CURRENT_ODATA_VERSION;
  }
  
  /**
   * @return the iterator over the source entity set in the resource path
   */
  protected Iterator<ResourcePathSegment> getSourceEntityResourcePath() {
    ResourcePath path = odataRequest.getResourcePath();
    Iterator<ResourcePathSegment> lastSegmentIterator = null;

    // For a path of 3 segments, set, entity, property and count retrievals call iterator(2), link
    // and value requests iterator(1), and every other request type iterates the whole path.
    switch (odataRequest.getRequestType()) {
    case RETRIEVE_ENTITY_SET:
    case RETRIEVE_ENTITY_0_1:
    case RETRIEVE_PROPERTY:
    case RETRIEVE_COUNT:
      lastSegmentIterator = path.iterator(path.getSize() - 1);
      break;

    case RETRIEVE_LINK:
    case RETRIEVE_LINKS:
    case DELETE_LINK:
    case UPDATE_LINK:
    case INSERT_LINK:
    case DELETE_VALUE:
    case UPDATE_VALUE:
    case RETRIEVE_VALUE:
      lastSegmentIterator = path.iterator(path.getSize() - 2);
      break;

    default:
      lastSegmentIterator = path.iterator();
      break;
    }

    return lastSegmentIterator;
  }
  
  protected DBEntry existsCheck(Iterator<ResourcePathSegment> segmentIterator) 
    throws ODataException, UnresolvedException {
    DBEntry dbEntry = null;

    // The reader queries for the entry the segments address; only its first row is used, and no
    // row means 404 NOT_FOUND.
    DBReader existsCheckReader = ODataRequestConverter.getInstance().convertResourcePathToEntryExists(odataMetadata, dbMetadata, segmentIterator);
    
    try {
      existsCheckReader.open(conn);
      existsCheckReader.startRead();
      
      if (existsCheckReader.hasNext()) {
        dbEntry = existsCheckReader.next();
      }
      else {
        throw new ODataException(HttpStatus.NOT_FOUND, 30010);
      }
    } finally {
      // Closes the reader whether the entry was found, missing, or opening and reading threw.
      existsCheckReader.close();
    }
    
    return dbEntry;
  }
  
  protected ODataEntity getODataEntity(ODataEntity odataEntity)
    throws ODataException, IOException {
    return ODataEntity.buildODataEntity(odataMetadata, odataRequest, odataEntity, request);
  }
  
  protected ResourcePath getLinkAsResourcePath() 
    throws ODataException, IOException {
    // Reads the link body from the request reader using the declared content length.
    return ODataLink.getLinkAsResourcePath(odataMetadata, odataRequest, 
      request.getContentLength(), request.getReader());
  }
  
  private void processDataServiceVersions() 
    throws ODataException {
    // Order matters: the max-version check uses the input version just validated, and the
    // min-version check then sees both results; both start at CURRENT_ODATA_VERSION from the
    // constructor.
    inputVersion = ODataRequest.validateDataServiceVersionHeader(request, inputVersion);
    outputVersion = ODataRequest.validateMaxDataServiceVersionHeader(request, inputVersion, outputVersion);
    ProducerLogger.debug(40027, inputVersion.asString, outputVersion.asString);
    ODataRequest.validateMinDataServiceVersionHeader(request, inputVersion, outputVersion);
  }
  
  /**
   * Copies both versions from an already built ODataRequest without any header validation.
   */
  public void setDataServiceVersions(ODataRequest request) {
    inputVersion = request.getInputVersion();
    outputVersion = request.getOutputVersion();
  }
  
  protected void setHeaders() {
    setHeaders(odataRequest.getOutputVersionString(), odataRequest.getOutputFormat());
  }
  
  private void setHeaders(String version, Format outputFormat) {
    String contentType = null;
    
    // Inside a batch these two headers are not set on the operation's response.
    if (!isBatchOperation) {
      response.setHeader("DataServiceVersion", version);
      response.setHeader("Cache-Control", "no-cache");
    }
    
    switch (outputFormat) {
    case ATOM:
      // ATOM output is labelled application/xml when the configuration's XML4Atom flag is set.
      if (producerConfig.getXML4Atom()) {
        contentType = "application/xml";
      }
      else {
        contentType = "application/atom+xml";
      }
      break;
      
    case JSON:
      contentType = "application/json";
      break;
      
    case PLAIN:
      contentType = "text/plain";
      break;
      
    case XML:
      contentType = "application/xml";
      break;
      
    // NONE leaves contentType null, so no Content-Type and no charset are set.
    case NONE:
      break;
    }
    
    if (contentType != null) {
      // For example, JSON with charset UTF-8 gives "application/json;charset=UTF-8", written both
      // as a header and as the content type.
      contentType = contentType + ";charset="+responseCharset;
      response.setHeader("Content-Type", contentType);
      response.setContentType(contentType);
    }
  }

  /**
   * Handle a request to process.
   */
  public void handleRequest() 
    throws IOException {
    
    try {
      // In batch mode request was set by the constructor, so this wrapping happens only for
      // standalone requests.
      if ((request == null) && (rawRequest != null)) {
        request = new HttpServletRequestWrapper(rawRequest);
      }

      if (isBatchOperation) {
        // The batch path skips charset negotiation, connection setup, metadata loading and commit,
        // relying on what the constructor received.
        processDataServiceVersions();
        odataRequest = ODataRequest.buildODataRequest(request, odataMetadata, producerConfig, inputVersion, outputVersion);
        setHeaders();
        handleRequestImpl();
      }
      else {
        // The charset is set before connecting, so error responses written later reuse it.
        responseCharset = CharsetUtil.getResponseCharset(request.getHeader("Accept-Charset"));
        response.setCharacterEncoding(responseCharset);
        
        IMetadataLoader metadataLoader = DBRuntimeDelegate.getMetadataLoaderInstance();
        MetadataCache metadataCache = MetadataCache.getInstance();
        MetadataConverter metadataConverter = MetadataConverter.getInstance();
        MetadataCache.CacheEntry metadata = null;
        String url = buildConnectionURL();
        
        // Throws unless a connection was opened, so conn is non-null inside the try and finally
        // below.
        authenticateAndGetConnection(url);
        
        try {
          try {
            // Cache lookups are keyed by the connection URL built above; on a miss the metadata is
            // loaded over the new connection, converted to OData form and stored under that URL.
            metadata = metadataCache.getCachedMetadata(url);
            
            if (metadata == null) {
              dbMetadata = metadataLoader.loadMetadata(conn, producerConfig.getModel());
              odataMetadata = metadataConverter.convertMetadata(dbMetadata, producerConfig.getModel());
              metadataCache.cacheMetadata(url, dbMetadata, odataMetadata);
            }
            else {
              dbMetadata = metadata.getDatabaseMetadata();
              odataMetadata = metadata.getODataMetadata();
            }
          } catch (UnresolvedException e) {
            // Metadata failures are reported as ODataException.
            throw new ODataException(e);
          }

          processDataServiceVersions();
          odataRequest = ODataRequest.buildODataRequest(request, odataMetadata, producerConfig, inputVersion, outputVersion);
          setHeaders();
          handleRequestImpl();
          // Commit happens only when handleRequestImpl returns normally; any exception skips it
          // and the connection is just closed.
          conn.commit();
        }
        finally {
          // Runs on success and failure alike; conn is reset so the handler holds no closed
          // connection.
          conn.close();
          conn = null;
        }
      }
    } catch (UnresolvedException e) {
      // UnresolvedException code 40010 is reported as ODataException 30009; every other code wraps
      // the exception.
      switch (e.getCode()) {
      case 40010:
        writeErrorResponse(new ODataException(30009));
        break;

      default:
        writeErrorResponse(new ODataException(e));
        break;
      }
    } catch (SQLException e) {
      writeErrorResponse(new ODataException(DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e)));
    } catch (ODataException e) {
      writeErrorResponse(e);
    } catch (Throwable e) {
      // The catch-all also receives IOExceptions, which are rethrown unchanged instead of being
      // written as an error body.
      if (e instanceof IOException) {
        throw (IOException) e;
      }

      writeErrorResponse(new ODataException(e));
    }
  }
  
  /**
   * Handle the request to process.
   * 
   * @throws UnresolvedException
   * @throws ODataException
   * @throws IOException
   */
  protected abstract void handleRequestImpl() 
    throws ODataException, IOException, UnresolvedException;
  
  /**
   * With NONE authentication the configured connection string is used as is; with DATABASE the
   * Authorization header must have a scheme matching "basic" ignoring case, then Base64 text
   * decoded as ISO-8859-1 and split at the first colon. A decoded "user:pa:ss" gives user "user"
   * and password "pa:ss", while an empty username, a missing colon or a missing header returns
   * null.
   */
  private String buildConnectionURL() {
    String connectionURL = null;
    
    if (producerConfig.getAuthenticationType() == AuthenticationType.NONE) {
      connectionURL = DBRuntimeDelegate.getJDBCHelper().buildConnectionURL(producerConfig.getConnectionString());

    }
    else if (producerConfig.getAuthenticationType() == AuthenticationType.DATABASE) {
      String authHeader = request.getHeader("Authorization");

      if (authHeader != null) {
        // index > 0 requires a non-empty scheme before the first space.
        int index = authHeader.indexOf(' ');

        if ((index > 0) && "basic".equalsIgnoreCase(authHeader.substring (0, index))) {
          String authentication = null;
          
          try {
            authentication = new String(Base64.decodeBase64(authHeader.substring (index + 1)), "ISO-8859-1");
          } catch (UnsupportedEncodingException e) {
            throw new ODataException(e);
          }

          index = authentication.indexOf(':');

          if (index > 0) {
            String username = authentication.substring(0, index);
            String password = authentication.substring(index + 1);
            connectionURL = DBRuntimeDelegate.getJDBCHelper().buildConnectionURL(producerConfig.getConnectionString(), username, password);
          }
        }
      }
    }
    
    return connectionURL;
  }
  
  /**
   * A null URL skips connecting, and the check below then rejects the request.
   */
  private void authenticateAndGetConnection (String connectionURL)
    throws ODataException, UnresolvedException {
    if (connectionURL != null) {
      try {
        conn = JDBCSource.getInstance().getConnection(connectionURL);
      } catch (SQLException e) {
        UnresolvedException ex = DBRuntimeDelegate.getSQLExceptionInterpreterInstance().interpret(e);
        // Only an interpreted code 40019 is swallowed, leaving conn null so it ends in the 30009
        // error below; other codes are rethrown.
        if (ex.getCode() != 40019) {
          throw ex;
        }
      }
    }
    
    // Under an authentication mode the status is UNAUTHORIZED, which makes writeErrorResponse add
    // a WWW-Authenticate header.
    if (conn == null) {
      if (producerConfig.getAuthenticationType() == AuthenticationType.NONE) {
        throw new ODataException(30009);
      }
      else {
        throw new ODataException(HttpStatus.UNAUTHORIZED, 30009);
      }
    }
  }
  
  protected void writeErrorResponse(ODataException exception) 
    throws IOException {
    boolean isJSON = false;
    
    // Before an ODataRequest exists, JSON is chosen by a $format value of exactly "json", or,
    // without $format, by a Content-Type containing application/json.
    if (odataRequest == null) {
      String paramFormat = request.getParameterMap().getFirst("$format");
      if (paramFormat != null) {
        isJSON = "json".equals(paramFormat);
      }
      else {
        String contentType = request.getHeader("Content-Type");
        isJSON = ((contentType != null) && (contentType.contains("application/json")));
      }
    }
    else {
      // After parsing, JSON output, or NONE or PLAIN output with JSON input, selects JSON; every
      // other case writes XML.
      switch (odataRequest.getOutputFormat()) {
        case JSON:
          isJSON = true;
          break;
           
        case NONE:
        case PLAIN:
          isJSON = (odataRequest.getInputFormat() == Format.JSON);
          break;
            
        default:
          break;
        }
      }
    
    // Only internal server errors are logged at error level; other statuses are logged only at
    // debug verbosity.
    if (exception.getStatus() == HttpStatus.INTERNAL_SERVER_ERROR) {
      ProducerLogger.error(exception);
    }
    else if (ProducerLogger.isLoggable(Verbosity.DEBUG)) {
      ProducerLogger.debug(exception);
    }
    
    // The response is reset, and charset, status and headers are set again, using the output
    // version negotiated so far.
    response.reset();
    response.setCharacterEncoding(responseCharset);
    response.setStatus(exception.getStatus());
    setHeaders(outputVersion.asString, isJSON ? Format.JSON : Format.XML);
    
    // The Basic challenge is added only for UNAUTHORIZED, as produced by a failed connection under
    // authentication.
    if (exception.getStatus() == HttpStatus.UNAUTHORIZED) {
      response.setHeader("WWW-Authenticate", "basic realm=\"SAP Sybase OData Producer\"");
    }
    
    exception.writeErrorResponse(isJSON, response.getWriter());
  }

}

/*
 * Serves OData read requests. The service document and metadata are written straight from
 * odataMetadata, and every other type goes through a DBReader built by the request converter.
 * handleReadRequest opens that reader on conn and calls startRead for every type except count. It
 * then dispatches to a per-type writer method, maps selected database error codes to
 * ODataException, and closes the reader in a finally block. Entities and feeds are streamed by
 * handleRetrieve, which walks expand trees without recursion using a stack of readers and a stack
 * of open entries. Feeds and link lists stop at maxFeedSize and end with a skip token when more
 * rows remain.
 */
package com.sybase.odata.producer.handler;

import com.sybase.odata.producer.batches.BatchOperation;
import com.sybase.odata.producer.converter.ODataEntityConverter;
import com.sybase.odata.producer.converter.ODataRequestConverter;
import com.sybase.odata.producer.database.DBEntry;
import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.Metadata;
import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataEntityWriter;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.odata.ODataFeedWriter;
import com.sybase.odata.producer.odata.ODataLink;
import com.sybase.odata.producer.odata.ODataLinkWriter;
import com.sybase.odata.producer.odata.ODataLinksWriter;
import com.sybase.odata.producer.odata.ODataMetadata;
import com.sybase.odata.producer.odata.ODataRequest;
import com.sybase.odata.producer.odata.ODataWriter;
import com.sybase.odata.producer.odata.RequestInfo;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Stack;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Used to perform read operations
 *
 */
public class GetHandler extends AbstractHandler
{
    /**
     * Upper bound on top-level entries written per feed or links response; reaching it with rows
     * still left yields a skip token.
     */
    private final int maxFeedSize;
    private final ODataRequestConverter reqConverter;
    private final ODataEntityConverter eConverter;

    public GetHandler(final ProducerConfig odpConfig,
            final HttpServletRequest req, final HttpServletResponse resp)
    {
        super(odpConfig, req, resp);
        maxFeedSize = odpConfig.getMaxFeedSize();
        reqConverter = ODataRequestConverter.getInstance();
        eConverter = ODataEntityConverter.getInstance();
    }
    
    /**
     * Batch variant: connection and metadata come from the caller; the same converters and feed
     * limit are taken as in the servlet constructor.
     */
    public GetHandler(final Connection conn, final ProducerConfig odpConfig, final BatchOperation operation, 
            final Metadata dbMetadata, final ODataMetadata oDataMetadata)
    {
        super(conn, odpConfig, operation, dbMetadata, oDataMetadata);
        maxFeedSize = odpConfig.getMaxFeedSize();
        reqConverter = ODataRequestConverter.getInstance();
        eConverter = ODataEntityConverter.getInstance();
    }
    
    @Override
    protected void handleRequestImpl() throws IOException, ODataException, UnresolvedException
    {
        ODataRequest.RequestType requestType = odataRequest.getRequestType();
        switch (requestType)
        {
            case RETRIEVE_SERVICE_DOC:
                odataMetadata.writeServiceDoc(odataRequest, response.getWriter());
                break;
                
            case RETRIEVE_SERVICE_METADATA:
                odataMetadata.writeMetadata(response.getWriter());
                break;
                
            // Every remaining request type needs database access through a DBReader.
            default:
                handleReadRequest();
                break;
       }
    }
    
    private void handleReadRequest() throws IOException, ODataException, UnresolvedException
    {
        DBReader dbReader = reqConverter.convertToDBReader(odataMetadata, dbMetadata, odataRequest);
        try
        {
            dbReader.open(conn);
            switch (odataRequest.getRequestType())
            {
                case RETRIEVE_ENTITY_0_1:
                case RETRIEVE_ENTITY:
                    dbReader.startRead();
                    handleRetrieveEntity(dbReader);
                    break;
                case RETRIEVE_ENTITY_SET:
                    dbReader.startRead();
                    handleRetrieveEntitySet(dbReader);
                    break;
                case RETRIEVE_PROPERTY:
                    dbReader.startRead();
                    handleRetrieveProperty(dbReader);
                    break;
                case RETRIEVE_VALUE:
                    dbReader.startRead();
                    handleRetrievePropertyValue(dbReader);
                    break;
                // Count requests skip startRead and only ask the reader for its count.
                case RETRIEVE_COUNT:
                    handleRetrieveCount(dbReader);
                    break;
                case RETRIEVE_LINK:
                    dbReader.startRead();
                    handleRetrieveLink(dbReader);
                    break;
                case RETRIEVE_LINKS:
                    dbReader.startRead();
                    handleRetrieveLinks(dbReader);
                    break;
                default:
                    break;
            }
        }
        catch (UnresolvedException e)
        {
            // 40013 becomes a 500 with code 30008, and 40025 becomes code 30141; any other code is
            // rethrown unchanged.
            switch (e.getCode())
            {
                case 40013:
                    throw new ODataException(HttpStatus.INTERNAL_SERVER_ERROR, 30008);
                case 40025:
                    throw new ODataException(30141);
                default:
                    throw e;
            }
        }
        finally
        {
            // Runs on success and on every exception, so the reader opened above is always closed.
            if (dbReader != null)
                dbReader.close();
        }
    }
    
    /**
     * Writes a single link from the first row only; further rows are ignored, and an empty result
     * is a 404 with code 30011.
     */
    private void handleRetrieveLink(DBReader dbReader) throws IOException, ODataException, UnresolvedException
    {
        DBEntry upstream = null;
        ODataLinkWriter linkWriter = new ODataLinkWriter(odataRequest, response.getWriter());

        if (dbReader.hasNext())
        {
            response.setStatus(HttpStatus.OK);
            linkWriter.start();
            upstream = dbReader.next();
            ODataEntity dataEntity = eConverter.convertDBEntryToODataEntity(odataMetadata, 
                    odataRequest.getBaseRequestInfo(), upstream);
            linkWriter.writeLink(dataEntity);
            linkWriter.end();
        }
        else
            throw new ODataException(HttpStatus.NOT_FOUND, 30011);
    }
    
    private void handleRetrieveLinks(DBReader dbReader) throws IOException, ODataException, UnresolvedException
    {
        ODataLinksWriter linksWriter = null;
        DBEntry upstream = null;
        int cnt = 0;
        Integer count = null;
        String skipToken = null;
        
        linksWriter = new ODataLinksWriter(odataRequest, response.getWriter());
        
        //check that upstream exists
        existsCheck(getSourceEntityResourcePath());

        // The total is fetched before writing, so the start of the output can carry the inline
        // count; null means no count is written.
        if (odataRequest.getInlineCount())
            count = dbReader.getCount();
        response.setStatus(HttpStatus.OK);
        linksWriter.start(count);
        // Stops at maxFeedSize entries; e.g. with maxFeedSize 50 and 51 rows, 50 links are
        // written, the next check sees a row left, and a skip token is built from the 50th entry.
        // With exactly 50 rows no token is produced.
        while (dbReader.hasNext() && cnt < maxFeedSize)
        {
            cnt++;
            upstream = dbReader.next();
            final ODataEntity dataEntity = eConverter.convertDBEntryToODataEntity(odataMetadata, 
                    odataRequest.getBaseRequestInfo(), upstream);
            linksWriter.writeLink(dataEntity);
        }
        
        if (dbReader.hasNext())
        {
            skipToken = reqConverter.buildSkipToken(upstream, odataRequest);
        }
        linksWriter.end(skipToken);
    }
    
    /**
     * The count is written as plain text with no surrounding markup.
     */
    private void handleRetrieveCount(DBReader dbReader) throws IOException, ODataException, UnresolvedException
    {
        Integer count = dbReader.getCount();
        response.getWriter().write(count.toString());
        response.setStatus(HttpStatus.OK);
    }

    /**
     * Raw value variant: written to the binary output stream in responseCharset, unlike
     * handleRetrieveProperty, which uses the character writer.
     */
    private void handleRetrievePropertyValue(DBReader dbReader) throws IOException, ODataException, UnresolvedException
    {
        DBEntry entry = null;
        String propertyName;

        if (dbReader.hasNext())
        {
            entry = dbReader.next();
            response.setStatus(HttpStatus.OK);
            propertyName = odataRequest.getPropertyName();
            ODataEntity dataEntity = eConverter.convertDBEntryToODataEntity(odataMetadata, 
                    odataRequest.getBaseRequestInfo(), entry);
            dataEntity.writePropertyValueResponse(odataRequest, propertyName, response.getOutputStream(), responseCharset);
        }
        else
            throw new ODataException(HttpStatus.NOT_FOUND, 30010);
    }
    
    private void handleRetrieveProperty(DBReader dbReader) throws IOException, ODataException, UnresolvedException
    {
        DBEntry upstream = null;
        String propertyName;
        
        if (dbReader.hasNext())
        {
            upstream = dbReader.next();
            response.setStatus(HttpStatus.OK);
            propertyName = odataRequest.getPropertyName();
            ODataEntity dataEntity = eConverter.convertDBEntryToODataEntity(odataMetadata, 
                    odataRequest.getBaseRequestInfo(), upstream);
            dataEntity.writePropertyResponse(odataRequest,propertyName,  response.getWriter());
        }
        else
            throw new ODataException(HttpStatus.NOT_FOUND, 30010);
    }
    
    /**
     * StartResponse defers entityWriter.start until handleRetrieve finds a first row, so nothing
     * is written for an empty result. With no row, RETRIEVE_ENTITY is a 404, while
     * RETRIEVE_ENTITY_0_1 answers 204 once existsCheck returns a non-null source entity.
     */
    private void handleRetrieveEntity(DBReader dbReader) throws IOException, ODataException, UnresolvedException
    {
        RetrieveResult res = null;
        ODataEntityWriter entityWriter = new ODataEntityWriter(odataRequest, response.getWriter());
        response.setStatus(HttpStatus.OK);
        res = handleRetrieve(dbReader, entityWriter, new StartResponse(entityWriter));
        
        if (res.last == null)
        {
            if (odataRequest.getRequestType() == ODataRequest.RequestType.RETRIEVE_ENTITY)
                throw new ODataException(HttpStatus.NOT_FOUND, 30010);
            
            //check that upstream exists
            if (null != existsCheck(getSourceEntityResourcePath()))
                response.setStatus(HttpStatus.NO_CONTENT);
        }
        else
            entityWriter.end();
    }

    /**
     * The upstream existsCheck runs only when the resource path has more than one segment, that
     * is, when the set is reached through another entity.
     */
    private void handleRetrieveEntitySet(DBReader dbReader) throws IOException, ODataException, UnresolvedException
    {
        RetrieveResult res = null;
        ODataFeedWriter feedWriter = new ODataFeedWriter(odataRequest, response.getWriter());
        int count = 0;
        Integer inlineCount = null;
        String skipToken = null;
        
        //check that upstream exists
        if (odataRequest.getResourcePath().getSize() > 1)
            existsCheck(getSourceEntityResourcePath());

        if (odataRequest.getInlineCount())
            inlineCount = dbReader.getCount();
        response.setStatus(HttpStatus.OK);
        
        feedWriter.startFeed(inlineCount, odataRequest.getBaseRequestInfo().getEntitySetName());
        res = handleRetrieve(dbReader, feedWriter, null);
        // Only top-level entries count; e.g. with maxFeedSize 50 and 51 top-level rows, 50 are
        // written, hasNext is still true, and the token is built from res.last, the 50th entry.
        count = res.cnt;

        //if count == maxFeedSize then we might need to return next links
        if (count == maxFeedSize && dbReader.hasNext())
            skipToken = reqConverter.buildSkipToken(res.last, odataRequest);
        
        
        feedWriter.endFeed(skipToken);
    }
    
    /**
     * Returns the number of top-level entries written and the last top-level DBEntry; entries
     * inside expansions are not counted, and last stays null when nothing was read.
     */
    private RetrieveResult handleRetrieve(DBReader dbReader, ODataWriter oDataWriter, StartResponse sr) throws ODataException, UnresolvedException
    {
        //walks the expanded entries iteratively, using stacks of readers and entries
        Stack<ReadInfo> readers = new Stack<ReadInfo>();
        Stack<EntryInfo> entries = new Stack<EntryInfo>();
        int count = 0;
        DBEntry last = null;
        RetrieveResult result = new RetrieveResult();
        boolean firstResponse = true; //need to start response upon first hasNext obtained
        
        readers.push(new ReadInfo(dbReader, odataRequest.getBaseRequestInfo()));
        
        while (!readers.empty())
        {
            ReadInfo rInfo = readers.peek();
            DBReader reader = rInfo.reader;
            RequestInfo reqInfo = rInfo.rInfo;
            boolean hasNext = true;
            
            // With no open entry, the top-level reader is asked for its next row; otherwise the
            // reader on top of the stack is asked only for rows related to the innermost open
            // entry.
            if (entries.empty())
            {
                hasNext = reader.hasNext();
            }
            else
            {
                EntryInfo ei = entries.peek();
                DBEntry entry = ei.entry;
                
                hasNext = reader.hasNextRelated(entry); 
            }
            
            if (hasNext)
            {
                // The response is started lazily on the first row, so a caller can still pick
                // another status when nothing is found.
                if (firstResponse)
                {
                    firstResponse = false;
                    if (sr != null)
                        sr.startResponse();
                }
                DBEntry entry = reader.next();
                // Only entries from the base reader count toward the feed size and the skip-token
                // position.
                if (readers.size() == 1)
                {
                    count++;
                    last = entry;
                }
                ODataEntity entity = eConverter.convertDBEntryToODataEntity(odataMetadata, reqInfo, entry);
                
                entries.push(new EntryInfo(entry, entity));
                oDataWriter.startEntity(entity);
                // Related reading opened here for this entry is closed by retrieveHelper when the
                // entry ends.
                reader.beginRelatedReading();
                // false means keep looping, either because a child reader was pushed or because
                // the entry closed normally; true means the top-level feed is full.
                if (!retrieveHelper(readers, entries, oDataWriter, count))
                    continue;
            }
            else
            {
                // This reader has no more rows for its parent: it is popped, the parent's open
                // link is closed, and the parent's remaining navigation properties are resumed.
                readers.pop();         
                if (!readers.empty())
                {
                    oDataWriter.endLink();
                    if (!retrieveHelper(readers, entries, oDataWriter, count))
                        continue;
                }
            }
            // Reached when retrieveHelper reports a full feed, or when the base reader is
            // exhausted and popped.
            break;
        }
        
        result.last = last;
        result.cnt = count;
        return result;
    }
    
    /**
     * Continues the innermost open entry's navigation properties from where its iterator stopped.
     * The first expanded one gets a link opened and a related reader pushed, returning false so
     * the loop reads its children; non-expanded ones get deferred links. When the iterator runs
     * out, the entry is closed and the iterator is reset for the next entry.
     */
    private boolean retrieveHelper(Stack<ReadInfo> readers, Stack<EntryInfo> entries, ODataWriter oDataWriter, int count)
    {
        ReadInfo rInfo = readers.peek();
        DBReader newLowestReader = rInfo.reader;
        RequestInfo reqInfo = rInfo.rInfo;
            
        // The iterator is kept in ReadInfo, so progress survives across calls; after a child
        // reader finishes, iteration resumes at the following property.
        final Iterator<String> iterator = rInfo.navPropIt;
        DBReader relatedReader = null;
        
        ODataEntity oEntity = entries.peek().entity;
        
        while (iterator.hasNext())
        {
            final String element = iterator.next();
            RequestInfo related = reqInfo.getExpandedItem(element);
            if (related != null)
            {
                oDataWriter.startLink(ODataLink.buildODataLink(oEntity, element, false));
                relatedReader = newLowestReader.getRelatedReader(element);
                readers.push(new ReadInfo(relatedReader, related));
                return false;
            }
            //not expanded, so only a deferred link is written
            oDataWriter.writeDeferredLink(ODataLink.buildODataLink(oEntity, element, true));
        }
            
        entries.pop();
        oDataWriter.endEntity();
        newLowestReader.endRelatedReading();
        
        // E.g. with maxFeedSize 2, true is returned when the second top-level entity closes,
        // stopping the loop before a third row is read; handleRetrieveEntitySet then checks
        // hasNext for leftovers.
        if (readers.size() == 1 && count == maxFeedSize)
            return true; //top-level feed is full, stop reading
        else 
            rInfo.navPropIt = reqInfo.getSelectedNavigationPropertiesIterator(); //re-setting iterator
        return false;
    }

    
    /**
     * Carries handleRetrieve's top-level count and last entry back to the entity and entity-set
     * handlers.
     */
    private static class RetrieveResult
    {
        public DBEntry last;
        public int cnt;
    }
    
    private static class EntryInfo
    {
        public DBEntry entry;
        public ODataEntity entity;
        public EntryInfo(DBEntry entry, ODataEntity entity)
        {
            
            this.entry = entry;
            this.entity = entity;
        }
    }
    
    /**
     * Pairs a reader with the RequestInfo for its level of the expand tree; navPropIt marks the
     * position among that level's selected navigation properties for the current entry.
     */
    private static class ReadInfo
    {
        public DBReader reader;
        public RequestInfo rInfo;
        public Iterator<String> navPropIt;
        
        public ReadInfo(DBReader reader, RequestInfo rInfo)
        {
            this.reader = reader;
            this.rInfo = rInfo;
            this.navPropIt = rInfo.getSelectedNavigationPropertiesIterator();
        }
    }
    
    /**
     * Wraps ODataEntityWriter.start so handleRetrieve can trigger it on the first row; feed
     * requests pass null because startFeed is called beforehand.
     */
    private static class StartResponse
    {
        private ODataEntityWriter w;
        public StartResponse(ODataEntityWriter w)
        {
            this.w = w;
        }
        
        public void startResponse()
        {
            w.start();
        }
    }
}

/*
 * Collects the operations of one batch part, either a single stand-alone operation or all
 * operations of a change set, and assembles their responses. getNext walks the operations in order
 * and flushes the previous operation's response into an in-memory buffer; for a change set it
 * places a generated boundary between responses. beginBatchPartResponse writes a change set's
 * header and first delimiter, endBatchPartResponse copies the buffer and close delimiter out, and
 * setError replaces the buffer with one operation's response.
 */
package com.sybase.odata.producer.batches;

import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.odata4j.core.Guid;

public class BatchPart {
    private List<BatchOperation> operations = new LinkedList<BatchOperation>();
    private Iterator<BatchOperation> iter;
    private BatchOperation current;
    private boolean isChangeSet;
    private String boundary;
    private ByteArrayOutputStream responseBody;
    private String responseCharset;
    private byte [] dashedBoundary;
    private byte [] closeDelimeter;

    
    BatchPart(boolean isChangeSet, String responseCharset) throws ODataException {
        this.isChangeSet = isChangeSet;
        this.responseBody = new ByteArrayOutputStream();
        this.responseCharset = responseCharset;
        iter = null;

        if (isChangeSet) {
            // A new random boundary is made for each change set. Both delimiters are encoded once
            // here, each with a leading CRLF so that it ends the previous body.
            boundary = "cs_" + Guid.randomGuid().toString();
            try {
                dashedBoundary = ("\r\n" + "--" +
                       boundary + "\r\n").getBytes(responseCharset);
                closeDelimeter = ("\r\n" + "--" +
                    boundary + "--" + "\r\n").getBytes(responseCharset);
            }
            catch (UnsupportedEncodingException e) {
                throw new ODataException(30139, 
                    responseCharset);
            }
        }
    }


    public void setResponseCharset(String responseCharset) {
        this.responseCharset = responseCharset;
    }


    /**
     * Rewrites "$" plus id in every operation after the current one into the entity's set name
     * followed by its key.
     */
    public void assignContentID(String id, ODataEntity entity) throws ODataException {
        boolean mark = false;

        if (!isChangeSet) {
            throw new ODataException(30077);
        }

        for (BatchOperation operation : operations) {
            if (mark) {
                String src = '$' + id;
                String tgt = entity.getEntity().getEntitySetName() + 
                    entity.getEntity().getEntityKey();
                operation.replaceContentID(src, tgt);
            }
            if (operation == current) {
                mark = true;
            }
        }
    }


    public BatchOperation getNext() throws IOException {
        if (iter == null) {
            iter = operations.iterator();
        }
        else if (current != null) {
            current.flush(responseBody);
        }

        if (iter.hasNext()) {
            // No delimiter is written before the first operation, because beginBatchPartResponse
            // already wrote it.
            if (isChangeSet && (current != null)) {
                responseBody.write(dashedBoundary);
            }
            current = iter.next();
        }
        else {
            current = null;
        }
        return current;
    }


    public boolean isChangeSet() {
        return isChangeSet;
    }


    public void add(BatchOperation operation) {
        operation.setParentPart(this);
        operations.add(operation);
    }


    public void beginBatchPartResponse(OutputStream responseBody) throws IOException {

        if (isChangeSet) {
            StringBuilder sb = new StringBuilder();
            sb.append("Content-Type: ");
            sb.append("multipart/mixed; ");
            sb.append("boundary=" + boundary + "\r\n");
            // The header's CRLF followed by dashedBoundary's leading CRLF leaves the blank line
            // that ends the headers.
            responseBody.write(sb.toString().getBytes(responseCharset));
            responseBody.write(dashedBoundary);
        }
    }


    public void endBatchPartResponse(OutputStream response) throws IOException {
        response.write(responseBody.toByteArray());
        if (isChangeSet) {
            response.write(closeDelimeter);
        }
    }


    /**
     * Discards the responses already buffered, so this part's output holds only this operation's
     * response.
     */
    public void setError(BatchOperation operation) throws IOException {
        responseBody.reset();
        operation.flush(responseBody);
    }
}

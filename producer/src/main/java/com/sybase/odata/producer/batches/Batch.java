package com.sybase.odata.producer.batches;

import com.sybase.odata.producer.odata.ODataException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.odata4j.core.Guid;

/**
 * The parts of a batch request, in order, and the multipart response they are written to. Nothing
 * is written before the first getNext.
 */
public class Batch {
    private List<BatchPart> parts = new LinkedList<BatchPart>();
    private Iterator<BatchPart> iter;
    private BatchPart current;
    private OutputStream out;
    private String boundary;
    private byte [] firstBoundary;
    private byte [] dashedBoundary;
    private byte [] closeDelimeter;

    Batch(String responseCharset, OutputStream out) throws ODataException {
        this.out = out;
        boundary = "batch_" + Guid.randomGuid().toString();
        try {
            firstBoundary = ("--" + boundary + "\r\n").getBytes(responseCharset);
            dashedBoundary = ("\r\n" + "--" + boundary + "\r\n").getBytes(responseCharset);
            closeDelimeter = ("\r\n" + "--" + boundary + "--" + "\r\n").getBytes(responseCharset);
        }
        catch (UnsupportedEncodingException e) {
            throw new ODataException(30139, responseCharset);
        }
    }

    void add(BatchPart part) {
        parts.add(part);
    }

    int getNumParts() {
        return parts.size();
    }

    public String getContentType() {
        return "multipart/mixed; boundary=" + boundary;
    }

    /**
     * Writes the response of the part returned before, then the delimiter and header of the next
     * one; after the last part, the close delimiter.
     */
    public BatchPart getNext() throws IOException {
        if (iter == null) {
            iter = parts.iterator();
        }
        else if (current != null) {
            current.endBatchPartResponse(out);
        }

        if (iter.hasNext()) {
            out.write(current == null ? firstBoundary : dashedBoundary);
            current = iter.next();
            current.beginBatchPartResponse(out);
        }
        else {
            current = null;
            out.write(closeDelimeter);
            out.flush();
        }
        return current;
    }
}

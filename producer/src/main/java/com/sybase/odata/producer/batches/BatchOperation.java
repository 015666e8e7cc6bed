package com.sybase.odata.producer.batches;

import com.sybase.odata.producer.odata.ODataEntity;
import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.util.CharsetUtil;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.MultivaluedMap;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.ResponseWrapper;
import com.sybase.odata.producer.util.URIBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an operation within a batch.
 */
public class BatchOperation implements RequestWrapper, ResponseWrapper {
    private String method;
    private Map<String, String> headers;
    private byte[] body;
    private String bodyStr;
    private boolean recomputeBody;
    private String requestURL;
    private MultivaluedMap<String, String> queryParams;
    private String queryStr;
    private String scheme;
    private String contextPath;
    private BatchPart parentPart;

    //-- Response fields --/
    private HttpStatus status;
    private ByteArrayOutputStream responseBodyBin;
    private StringWriter responseBodyStr;
    private Map<String, String> responseHeaders;
    private String charset;
    private String responseCharset;
    private String batchResponseCharset;

    BatchOperation(final String absoluteBaseURL, final String scheme, final String contextPath,
                   final String requestURL, final String method, final byte[] body,
                   final String batchResponseCharset, final Map<String, String> headers) throws IOException {
        // Placeholder only: parseURI below replaces this with the resolved URL minus its query. If
        // parsing fails, the constructor throws an IOException instead.
        this.requestURL = absoluteBaseURL;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.scheme = scheme;
        this.contextPath = contextPath;

        //-- initialize the response --//
        status = HttpStatus.OK;
        responseBodyBin = null;
        responseBodyStr = null;
        responseHeaders = new HashMap<String, String>();
        bodyStr = null;
        recomputeBody = false;
        this.batchResponseCharset = batchResponseCharset;

        try {
            parseURI(absoluteBaseURL, requestURL);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }

        // The body is decoded with the Content-Type charset. The response charset starts from
        // Accept-Charset and can be replaced by setCharacterEncoding. The headers map must be
        // non-null here.
        this.charset = CharsetUtil.getRequestCharset(headers.get("Content-Type"));
        this.responseCharset = CharsetUtil.getResponseCharset(headers.get("Accept-Charset"));
    }

    /**
     * Set the charset encoding to be used for the current response.
     * @param charset The name of the charset encoding to use for the response body.
     */
    @Override
    public void setCharacterEncoding(final String charset) {
        this.responseCharset = charset;
    }

    /**
     * Get the charset to be used for the current response.
     * @return The charset encoding to use for the response body of the current operation.
     */
    public String getResponseCharset() {
        return this.responseCharset;
    }


    /**
     * Resolves the request URL against the base URL, strips the query string, if present,
     * and parses it into the query parameter map.
     */
    private void parseURI(final String absoluteBaseURL, final String requestURL)
        throws URISyntaxException, IOException {
        // A relative request URL is resolved against the batch base URL. An absolute one replaces
        // the base entirely.
        URI uri = new URI(absoluteBaseURL).resolve(requestURL);

        // Take out query parameters, if present
        this.requestURL = new URI(uri.getScheme(),
                                  uri.getUserInfo(),
                                  uri.getHost(),
                                  uri.getPort(),
                                  uri.getPath(),
                                  null,
                                  null).toString();
        // The raw, still-encoded query is kept as the query string, while the parameter map is
        // built from the decoded form.
        queryStr = uri.getRawQuery();
        if (queryStr != null) {
            queryParams = URIBuilder.buildQueryMap(uri.getQuery());
        } else {
            // An empty map rather than null, so getParameterMap always returns a usable map.
            queryParams = new MultivaluedMap<String, String>();
        }
    }
    
    public void setParentPart(final BatchPart parentPart) {
        this.parentPart = parentPart;
    }
    
    /**
     * Passes the given entity to the parent part under this operation's Content-ID, if one is set.
     * @param odataEntity The odata entity to pass to the parent part.
     * @throws ODataException Errors occur.
     */
    public void assignContentID(final ODataEntity odataEntity)
        throws ODataException {
        // A missing, empty or whitespace-only Content-ID is ignored. Otherwise setParentPart must
        // have been called first, since parentPart is dereferenced.
        String contentID = getHeader("Content-ID");
        if (contentID != null) {
            contentID = contentID.trim();
            if (contentID.length() > 0) {
                this.parentPart.assignContentID(contentID, odataEntity);
            }
        }
    }

    /**
     * Replaces occurrences of the content ID in the request URL and body with an odata "location".
     * @param contentID The content ID being replaced.
     * @param location The odata "location" to set.
     * @throws ODataException Errors occur 
     */
    public void replaceContentID(final String contentID, String location) 
        throws ODataException {
        // Both are taken literally: the content ID as the pattern, the location as the replacement.
        String cid = Pattern.quote(contentID);
        location = Matcher.quoteReplacement(location);
        this.requestURL = this.requestURL.replaceAll(cid, location);
        try {
            // The body is decoded once and cached, so later replacements and getReader see the
            // same edited text.
            String str = this.bodyStr;
            if (str == null) {
                str = new String(this.body, this.charset);
                this.bodyStr = str;
            }
            str = str.replaceAll(cid, location);
            this.bodyStr = str;
            // Marks the cached text as newer than the byte array. getInputStream re-encodes it
            // before handing out bytes.
            this.recomputeBody = true;
        } catch (UnsupportedEncodingException e) {
            throw new ODataException(30139, new Object[]{ charset });
        }
    }

    /**
     * Returns the length of the request body, or 0 if there is no body.
     *
     * @return The length of the request body.
     */
    @Override
    public int getContentLength() {
        // Counts the byte array as last encoded. After replaceContentID it stays at the old length
        // until getInputStream has re-encoded the body.
        return body==null? 0 : body.length;
    }

    /**
     * Gets a BufferedReader on the request body.
     *
     * @return A BufferedReader object for this request.
     */
    @Override
    public BufferedReader getReader() throws IOException {
        String str = this.bodyStr;
        
        try {
            // Reuses the cached text so any Content-ID replacements already applied are visible to
            // the reader.
            if (str == null) {
                str = new String(this.body, this.charset);
                this.bodyStr = str;
            }
            return new BufferedReader(new StringReader(str));
        } catch (UnsupportedEncodingException e) {
            throw new ODataException(30139, new Object[]{ charset });
        }
    }

    /**
     * Gets an input stream on the request body.
     *
     * @return An InputStream for this request.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Re-encodes only once per replacement. The flag is cleared before encoding, so a failed
        // encoding is not retried.
        if (this.recomputeBody) {
            this.recomputeBody = false;
            try {
                this.body = this.bodyStr.getBytes(this.charset);
            } catch (UnsupportedEncodingException e) {
                throw new ODataException(30139, new Object[]{ charset });
            }
        }
        return new ByteArrayInputStream(this.body);
    }

    // Implementation of RequestWrapper.getHeader().
    @Override
    public String getHeader(final String name) {
        return headers.get(name);
    }

    /**
     * Gets the method of this request.
     *
     * @return HTTP method of this request.
     */
    @Override
    public String getMethod() {
        return method;
    }

    /**
     * Gets the context path for this request.
     *
     * @return Context path of this request.
     */
    @Override
    public String getContextPath() {
        return contextPath;
    }

    /**
     * Gets request URL of this request.
     *
     * @return Request URL of this request.
     */
    @Override
    public String getRequestURL() {
        return requestURL;
    }

    /**
     * Gets query string of this request.
     *
     * @return Query string of this request.
     */
    @Override
    public String getQueryString() {
        return queryStr;
    }

    /**
     * Gets scheme of this request.
     *
     * @return Scheme of this request.
     */
    @Override
    public String getScheme() {
        return scheme;
    }

    // Implementation of RequestWrapper.getParameterMap().
    @Override
    public MultivaluedMap<String, String> getParameterMap() {
        return queryParams;
    }

    //-- Response methods --//

    /**
     * Adds the specified response header.
     *
     * @param name  name of the response header
     * @param value value of the response header
     */
    @Override
    public void setHeader(String name, String value) {
        responseHeaders.put(name, value);
    }

    /**
     * Sets the content type of the response.
     *
     * @param contentType a String specifying the MIME type of the content
     */
    @Override
    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    /**
     * Sets the status code for this response.
     *
     * @param statusCode the HTTP status code
     */
    @Override
    public void setStatus(HttpStatus statusCode) {
        status = statusCode;
    }

    /**
     * Clears any data that exists in the buffer as well as the status code and headers.
     */
    @Override
    public void reset() {
        // Restores the initial state: status OK, no headers, and no body of either kind.
        status = HttpStatus.OK;
        responseHeaders.clear();
        responseBodyBin = null;
        responseBodyStr = null;
    }

    /**
     * Starts a new character response body, discarding any previous body.
     *
     * @return a Writer on a new internal buffer.
     */
    @Override
    public Writer getWriter() {
        // At most one of the two body buffers is non-null. Calling either getter discards what the
        // other one collected.
        responseBodyBin = null;
        responseBodyStr = new StringWriter();
        return responseBodyStr;
    }

    /**
     * Starts a new binary response body, discarding any previous body.
     *
     * @return an OutputStream on a new internal buffer.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        responseBodyBin = new ByteArrayOutputStream();
        responseBodyStr = null;
        return responseBodyBin;
    }

    public boolean hasError() {
        // Any 4xx or 5xx status counts as an error.
        return status.getCode() >= 400;
    }

    /**
     * Serialize this into the MIME output part of the batch response.
     *
     * @param output The output stream to which the response is flushed.
     * @throws java.io.IOException If errors occur.
     */
    public void flush(final OutputStream output) throws IOException {
        //-- The header is as follows: --//
        // Content-Type: application/http
        // Content-Transfer-Encoding: binary
        //
        // HTTP/1.1 {statusCode} {statusText}
        // {HeaderName1}: {HeaderValue1}
        // {HeaderName2}: {HeaderValue2}
        // ... one header per row...
        //-- Write the header --//
        StringBuilder header = new StringBuilder();
        header.append("Content-Type: ");
        header.append("application/http\r\n");
        header.append("Content-Transfer-Encoding: ");
        header.append("binary\r\n\r\n");
        header.append("HTTP/1.1");
        // The status line is the numeric code followed by the status object's text, e.g. "HTTP/1.1
        // 200 OK" when that text is "OK".
        header.append(" " + status.getCode());
        header.append(" " + status);
        header.append("\r\n");

        // Inside a change set the request's Content-ID is echoed as a response header. It must be
        // set before the header loop below so that it is written out.
        if (this.parentPart.isChangeSet()) {
            final String contentID = this.getHeader("Content-ID");
            if (contentID != null) {
                this.setHeader("Content-ID", contentID);
            }
        }

        for (String headerName : responseHeaders.keySet()) {
            header.append(headerName + ": " + responseHeaders.get(headerName) + "\r\n");
        }
        header.append("\r\n");

        // The MIME and HTTP headers use the batch-wide charset, independent of this operation's
        // response charset.
        output.write(header.toString().getBytes(this.batchResponseCharset));

        //-- Write the body if present --//
        if (this.responseBodyBin != null) {
            // A binary body takes precedence and is written as collected, without any charset
            // conversion.
            output.write(this.responseBodyBin.toByteArray());
        } else if (responseBodyStr != null) {
            // A character body is encoded with the per-operation response charset, not the batch
            // charset used for the headers.
            output.write(this.responseBodyStr.toString().getBytes(this.responseCharset));
        }
    }
}

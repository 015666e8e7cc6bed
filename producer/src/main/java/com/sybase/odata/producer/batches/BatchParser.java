/*
 * Reads an OData batch request body byte by byte from the request stream and builds a Batch of
 * BatchParts, each holding BatchOperations. parse checks the top-level Content-Type, then
 * parseMultipartBody walks the parts. It reads each part's MIME headers and either hands an
 * application/http part to parseOperation or recurses into a multipart/mixed change set using that
 * part's own boundary. parseOperation reads the request line and headers, then reads either the
 * body up to the next delimiter (change sets) or only blank lines up to it (top-level GETs). All
 * readers share one ByteBuffer, which they reset before use, and they report upward whether the
 * close delimiter has been reached; any violation throws an ODataException with a numeric code.
 */
package com.sybase.odata.producer.batches;

import com.sybase.odata.producer.odata.ODataException;
import com.sybase.odata.producer.util.ByteBuffer;
import com.sybase.odata.producer.util.CharsetUtil;
import com.sybase.odata.producer.util.Fortify;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.ResponseWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class parses OData batch requests.
 * <ul>
 * <li>This implementation rejects a batch request that includes a CRLF within a 
 * header.</li>
 * <li>It allows the use of HTAB as well as SP for white space after DASH BOUNDARY or 
 * CLOSE DELIMITER.</li>
 * </ul>
 * This class enforces the following rules
 * <ol>
 * <li>A batch request Content-Type must be of type multipart/mixed and 
 * must specify a boundary value of length 1 to 70 characters</li>
 * <li>A batch request must have more than zero parts</li>
 * <li>The Content-Type for each body part must specify application/http, or
 * multipart/mixed for a change set</li>
 * <li>The Content-Transfer-Encoding for each batch part must be binary</li>
 * <li>The method value in the request line of a batch part outside a change set
 * must be GET</li>
 * <li>The method value in the request line of a change set part must be one of 
 * POST, PUT, PATCH, MERGE or DELETE</li>
 * <li>The request line must carry an HTTP version of the form HTTP/digit.digit</li>
 * </ol>
 * 
 */
public class BatchParser {

    // MIME headers allowed on a batch part
    private static final String [] MIME_HEADERS = {"Content-Type",
        "Content-Transfer-Encoding", "Content-ID"};


    /**
     * Methods a change-set operation may use; filled by the static block at the end of the class.
     */
    private static Set<String> HTTP_CHANGESET_METHODS;
    /**
     * Bytes allowed in a header name, stored as int values so they compare directly with
     * InputStream.read results; anything else, including SP, HT and CR, makes getHeaders mark the
     * name invalid.
     */
    private static Set<Integer> TOKEN_CHARS;

    // BINARY must be used for support of OData protocol batch parts
    private static final String BINARY_ENCODING = "binary";

    // boundary ::= 0*69<bchars> bcharsnospace 
    // bchars ::= bcharsnospace / " "
    // bcharsnospace ::= DIGIT / ALPHA / "'" / "(" / ")" /
    //       "+" / "_" / "," / "-" / "." /
    //       "/" / ":" / "=" / "?"
    private static final String BOUNDARY_REG_EX = "([a-zA-Z0-9_\\-\\.'\\+]{1,70})|\"([a-zA-Z0-9_\\-\\.'\\+ \\(\\),/:=\\?]{0,69}[a-zA-Z0-9_\\-\\.'\\+\\(\\),/:=\\?])\"";

    //method ::= token
    //request-uri ::= ( absoluteURI | relativeURI | "*" ) 
    //http-version   = "HTTP" "/" DIGIT "." DIGIT
    private static final String VERSION_REG_EX = "HTTP/[0-9]\\.[0-9]";

    // Boundary identifier
    private static final String BOUNDARY = "boundary=";
    /**
     * Length of "boundary=", which is 9; used to skip past it and to spot an empty value at the
     * end of Content-Type.
     */
    private static final int BOUNDARY_LEN = BOUNDARY.length();

    // Delimiters
    private static final int EOF = -1;
    /**
     * These are compared with the int results of InputStream.read, so EOF (-1) never equals any of
     * them.
     */
    private static final int HT  = 9;
    private static final int LF  = 10;
    private static final int CR  = 13;
    private static final int SP  = 32;
    private static final int COLON = ':';
    private static final byte DASH  = '-';

    /**
     * Compiled once at class load; each use creates its own Matcher.
     */
    private static final Pattern boundaryRegEx = Pattern.compile(BOUNDARY_REG_EX);
    private static final Pattern versionRegEx = Pattern.compile(VERSION_REG_EX);

    /**
     * Charset taken from Accept-Charset and passed to Batch, BatchPart and BatchOperation for
     * encoding responses.
     */
    private String responseCharset;
    private RequestWrapper request;
    private Batch batch;
    /**
     * Scratch buffer shared by readLine, getHeaders, findBoundary and readOpBody, each of which
     * clears it before filling it. It is created in parse, so no reading method may run before
     * parse.
     */
    private ByteBuffer buffer;
    /**
     * Request charset from Content-Type; it decodes request lines and header text and encodes the
     * boundary, so boundary matching compares bytes in this charset.
     */
    private String charset;

    /**
     * Only reads request headers and sets up the Batch that writes to the response stream; no body
     * bytes are consumed until parse.
     */
    public BatchParser(RequestWrapper requestWrapper, ResponseWrapper response) 
            throws IOException {
        request = requestWrapper;
        String contentType = requestWrapper.getHeader("Content-Type");
        charset = CharsetUtil.getRequestCharset(contentType);
        responseCharset = CharsetUtil.getResponseCharset(requestWrapper.getHeader("Accept-Charset"));
        responseCharset = Fortify.cleanse(responseCharset);
        batch = new Batch(responseCharset, response.getOutputStream());
    }

    public Batch parse() throws ODataException, IOException {
        String contentType = request.getHeader("Content-Type");
        final int DEFAULT_BUFFER_SIZE = 512;

        // The check is case-sensitive and needs a semicolon right after the type, so
        // "multipart/mixed" alone or "Multipart/Mixed; ..." gives 30071.
        if ((contentType != null) && contentType.startsWith("multipart/mixed;")) {
            buffer = new ByteBuffer(DEFAULT_BUFFER_SIZE);
            parseMultipartBody(contentType, request.getInputStream(), false);
            // A body that reaches its close delimiter without any application/http part, for
            // example one holding only an empty change set, fails here.
            if (batch.getNumParts() == 0) {
                throw new ODataException(30073);
            }
            return batch;
        }
        throw new ODataException(30071);
    }


    /**
     * isChangeSet is true while parsing the body of a change set. Returns once the close delimiter
     * of this level's boundary has been read. Input that ends earlier throws 30073.
     */
    private void parseMultipartBody(String contentType, InputStream is, boolean isChangeSet) 
            throws ODataException, IOException {

        byte [] boundary;
        Map<String, String> mimeHeaders;
        String mimeType;
        boolean stop = false;
        BatchPart part = null;

        if (contentType == null) {
            throw new ODataException(30130, "Content-Type");
        }

        // Dashed form, e.g. "--batch_1". The first findBoundary skips preamble lines and returns
        // true if the first delimiter is already the close delimiter, which leaves this level
        // empty.
        boundary = getBoundary(contentType);
        stop = findBoundary(boundary, is, true);

        // Each pass reads one part; stop turns true once a part ends with this level's close
        // delimiter.
        while (!stop) {
            mimeHeaders = getMimeHeaders(is, boundary);
            mimeType = mimeHeaders.get("Content-Type");
            if (mimeType == null) {
                throw new ODataException(30130, "Content-Type");
            }

            // Inside a change set every operation goes into one BatchPart, created for the first
            // operation, so they are answered together; a nested multipart/mixed is rejected here.
            if (isChangeSet) {
                if (mimeType.startsWith("application/http")) {
                    if (part == null) {
                        part = new BatchPart(isChangeSet, responseCharset);
                        batch.add(part);
                    }
                    stop = parseOperation(part, is, boundary, mimeHeaders, true);
                }   
                else {
                    throw new ODataException(30131, "Content-Type", mimeType);
                }
            }
            else if (mimeType.startsWith("application/http")) {
                // Outside a change set each operation gets its own BatchPart.
                part = new BatchPart(isChangeSet, responseCharset);
                batch.add(part);
                stop = parseOperation(part, is, boundary, mimeHeaders, false);
            }
            else if (mimeType.startsWith("multipart/mixed")) {
                // The part's own Content-Type carries the change set's boundary. After the inner
                // close delimiter, findBoundary skips any lines up to the next outer delimiter.
                parseMultipartBody(mimeType, is, true);
                stop = findBoundary(boundary, is, true);
            }
            else {
                throw new ODataException(30131, "Content-Type", mimeType);
            }
        }
    }


    /**
     * Reads one application/http operation that starts right after its MIME headers and adds it to
     * part; returns true when the delimiter ending it was the close delimiter.
     */
    private boolean parseOperation(BatchPart part, InputStream is, byte [] boundary, 
            Map<String, String> mimeHeaders, boolean partOfChangeSet) 
                    throws ODataException, IOException {
        String method;
        String uri = null;
        String version;
        byte [] temp = null;
        int start = 0;
        int end = 0;
        String requestLine = null;
        Map<String, String> opHeaders = null;
        boolean stop = false;

        String cte = mimeHeaders.get("Content-Transfer-Encoding");
        // Exact, case-sensitive match; a missing header is reported with an empty value.
        if (!BINARY_ENCODING.equals(cte)) {
            throw new ODataException(30131,
                    "Content-Transfer-Encoding", cte == null ? "" : cte);
        }

        // readLine appends to the buffer, so it is cleared first to hold only the request line.
        buffer.reset();
        readLine(is);

        try {
            requestLine = buffer.toString(charset);
        }
        catch (UnsupportedEncodingException e) {
            throw new ODataException(30139, charset);
        }


        // Splits at the first and last space: "GET Customers('a b') HTTP/1.1" gives method GET,
        // uri "Customers('a b')" and version HTTP/1.1. With fewer than two spaces, start equals
        // end or is -1, and 30134 follows.
        start = requestLine.indexOf(" ");
        end = requestLine.lastIndexOf(" ");
        if (start < 0 || end < 0 || start == end) {
            throw new ODataException(30134, requestLine);
        }

        method = requestLine.substring(0, start);
        uri = requestLine.substring(start + 1, end);
        version = requestLine.substring(end + 1);
        // Change-set operations must use one of HTTP_CHANGESET_METHODS; all others must be GET.
        if (partOfChangeSet) {
            if (!HTTP_CHANGESET_METHODS.contains(method)) {
                throw new ODataException(30082);
            }
        }
        else if (!"GET".equals(method)) {
            throw new ODataException(30006);
        }

        // Exactly one digit on each side of the dot: HTTP/1.1 passes, while HTTP/1.10 or http/1.1
        // throws 30135.
        if (!versionRegEx.matcher(version).matches()) {
            throw new ODataException(30135, version);
        }

        opHeaders = getHeaders(is, boundary);

        if (partOfChangeSet) {
            OpBody body=new OpBody();
            // The body runs up to the CRLF before the next delimiter; stop reports whether that
            // delimiter closed the change set.
            stop = readOpBody(is, boundary, body);
            temp = body.opBody;

            // Inherit the Content-ID of the MIME part when the operation has none
            if (!opHeaders.containsKey("Content-ID")) {
                String id = mimeHeaders.get("Content-ID");
                if (id != null) {
                    opHeaders.put("Content-ID", id);
                }               
            }
        }
        else {
            // A top-level GET may not have a body: only blank lines may come before the next
            // delimiter.
            stop = findBoundary(boundary, is, false);
            // Content-ID is kept only for change-set operations, so it is refused here whether it
            // came from the operation or from its MIME part.
            if (opHeaders.containsKey("Content-ID") || mimeHeaders.containsKey("Content-ID")) {
                throw new ODataException(30077);
            }
        }

        // temp stays null for GET operations, which never carry a body.
        part.add(new BatchOperation(request.getRequestURL().toString(),
                request.getScheme(), request.getContextPath(), uri, method, temp, 
                responseCharset, opHeaders));
        return stop;
    }


    /**
     * Copies body bytes into buffer line by line, checking the start of each line against the
     * dashed boundary, then sets body.opBody and returns the close-delimiter flag from
     * readEndOfBoundaryLine. A line that starts with the whole boundary must be a proper delimiter
     * line, or 30137 is thrown.
     */
    private boolean readOpBody(InputStream is, byte [] boundary, OpBody body) 
            throws ODataException, IOException {
        int ch;
        int i = 0;
        buffer.reset();
        while (true) {
            if ((ch = is.read()) != EOF) {
                buffer.write(ch);
                // i counts the boundary bytes matched so far at the start of the current line;
                // matched bytes are already in the buffer and stay there if the match then fails.
                if ((byte) ch == boundary[i]) {
                    // On a full match the buffer ends with CRLF plus the dashed boundary:
                    // "ab\r\n--b1" is 8 bytes, and trimming 2+4 leaves "ab".
                    if (++i == boundary.length) {
                        // Don't return the boundary in the operation's body
                        // Disregard the crlf preceding the boundary
                        buffer.setSize(buffer.getSize() - (2 + boundary.length));
                        body.opBody = buffer.toByteArray();
                        return readEndOfBoundaryLine(is);
                    }
                }
                else {
                    // A mismatch makes this line body text; the rest of it is copied without
                    // boundary checks, so a boundary is recognised only at the start of a line.
                    i = 0;
                    // Copy the rest of the line, up to and including CR LF
                    while(true) {
                        if (ch == EOF) {
                            // The body must end at a delimiter, so running out of input is 30073.
                            throw new ODataException(30073);
                        }
                        if (ch == CR) {
                            ch = is.read();
                            buffer.write(ch);
                            if (ch == LF) {
                                break;  // End of CR LF Sequence
                            }
                            if (ch == EOF) {
                                throw new ODataException(30073);
                            }
                        }
                        ch = is.read();
                        buffer.write(ch);
                    }
                }
            }
            else {
                throw new ODataException(30073);
            }
        }
    }


    /**
     * Appends bytes to buffer up to CRLF, leaving out the CR and LF. It does not reset the buffer,
     * so callers clear it first. A CR not followed by LF gives 30133, a lone LF is kept as data,
     * and EOF gives 30073.
     */
    private void readLine(InputStream is) throws ODataException, IOException {
        int ch;
        while(true) {
            if ((ch = is.read()) != EOF) {
                if (ch == CR) {
                    if (is.read() == LF) {
                        return;
                    }
                    throw new ODataException(30133);
                }
                buffer.write(ch);
            }
            else {
                throw new ODataException(30073);
            }
        }
    }


    /**
     * Reads lines until one starts with the dashed boundary, and returns true if that line was the
     * close delimiter. With skipLines true, other lines are skipped. With skipLines false, only
     * empty lines may come before the boundary and anything else throws 30132, so a GET operation
     * carrying a body is rejected.
     */
    private boolean findBoundary(byte [] boundary, InputStream is,boolean skipLines) 
            throws ODataException, IOException { 
        boolean stop = false;
        int ch;
        int i = 0;

        while (!stop) {
            i = 0;
            // Compares bytes at the start of a line with the dashed boundary; the loop stops at
            // the first byte that differs, or returns once every byte matches.
            while ((ch = is.read()) != EOF && (byte) ch == boundary[i]) {
                if (++i == boundary.length) {
                    stop = readEndOfBoundaryLine(is);
                    return stop;
                }
            }

            if (ch == EOF) {
                throw new ODataException(30073);
            }
            else if (ch == CR) {
                int lf = is.read();
                // i == 0 means the line began with CR; CRLF here is an empty line, and the loop
                // tries the next line in both modes.
                if (i == 0) {
                    if (lf != LF) {
                        if (skipLines) {
                            readLine(is);
                            buffer.reset();
                        }
                        else {
                            throw new ODataException(30132);
                        }
                    }
                }
                else {
                    // A line such as "--ba" CRLF, a prefix of the boundary, is skipped when
                    // skipping lines and refused otherwise.
                    if (skipLines) {
                        if (lf != LF) {
                            readLine(is);
                            buffer.reset();
                        }
                    }
                    else {
                        throw new ODataException(30132);
                    }
                }
            }
            else {
                // Any other byte starts a non-empty line. readLine consumes the rest of it into
                // buffer, and the buffer is cleared so skipped text does not build up.
                if (skipLines) {
                    readLine(is);
                    buffer.reset();
                }
                else {
                    throw new ODataException(30132);
                }
            }
        }
        return stop;
    }


    /**
     * Reads what follows a matched dashed boundary: an optional "--" marking the close delimiter,
     * any SP or HT, then CRLF, and returns true for the close delimiter. A single dash, trailing
     * text such as "--b1x" for boundary "b1", or EOF before CRLF gives 30137.
     */
    private boolean readEndOfBoundaryLine(InputStream is) throws ODataException, IOException {
        boolean stop = false;
        int ch = 0;

        // Read CLOSE DELIMTER
        if (((ch = is.read()) == DASH)) {
            if (is.read() != DASH) {
                throw new ODataException(30137);
            }
            stop = true;
            ch = is.read();
        }

        // Read LWS after BOUNDARY DELIMITER or CLOSE DELIMITER
        while((ch == SP) || (ch == HT)) {
            ch = is.read();
        }

        if (ch == CR) {
            if (is.read() != LF) {
                throw new ODataException(30137);
            }
        }
        else {
            throw new ODataException(30137);
        }
        return stop;
    }


    /**
     * Accepts only the names in MIME_HEADERS, matched case-sensitively. For example, Content-Type
     * plus X-Foo gives count 1 against size 2 and throws 30136, and "content-type" is counted as a
     * custom name too.
     */
    private Map<String, String> getMimeHeaders(InputStream is, byte [] boundary)
            throws ODataException, IOException {

        Map<String, String> headers = getHeaders(is, boundary);
        int count = 0;

        for (int i = 0; i < MIME_HEADERS.length; i++) {
            if (headers.get(MIME_HEADERS[i]) != null) {
                count++;
            }
        }

        // This implementation does not support custom MIME headers at the time
        if (count != headers.size()) {
            throw new ODataException(30136);
        }
        return headers;
    }


    /**
     * Reads "name: value" lines into a map until an empty line. colon turns 1 at the first colon,
     * which ends the name; the value runs to CRLF and is trimmed. Finding the whole dashed
     * boundary where a header was expected, for example in a part with no blank line after its
     * headers, throws 30137.
     */
    private Map<String, String> getHeaders(InputStream is, byte [] boundary) 
            throws ODataException, IOException {
        Map<String, String> headerMap = new HashMap<String, String>();
        String key = null;
        String value = null;
        int ch;
        int i = 0;
        int colon = 0;
        int crlf = 1;
        boolean invalidToken = false;

        while (true) {
            // crlf is 1 while nothing of the current line has been read
            colon = 0;
            crlf = 1;
            invalidToken = false;
            buffer.reset();

            while (true) {
                if ((ch = is.read()) == EOF) {
                    throw new ODataException(30073);
                }
                // A boundary match can only begin at the start of a line
                if ((crlf == 0 && i == 0) || ((byte) ch != boundary[i])) {
                    i = 0;
                }
                else if (++i == boundary.length) {
                    throw new ODataException(30137);
                }

                // The name ends at the first colon; a line that starts with a colon gives 30138.
                if (ch == COLON) {
                    if (crlf == 0) {
                        colon = 1;
                    }
                    else {
                        throw new ODataException(30138);
                    }
                }
                else if ((crlf == 1) && (ch == CR)) {
                    if (((ch = is.read()) != LF)) {
                        throw new ODataException(30138);
                    }
                    // An empty line ends the headers
                    return headerMap;
                }
                else if (!TOKEN_CHARS.contains(ch)) {
                    invalidToken = true;
                }

                // The colon is never written to the buffer, so the buffer holds just the name.
                if (colon == 1) {
                    try {
                        key = buffer.toString(charset);
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new ODataException(30139, charset);
                    }

                    if (invalidToken) {
                        throw new ODataException(30129, key);
                    }

                    buffer.reset();
                    // Read value 
                    if (i != 0) {
                        while (true) {
                            if ((ch = is.read()) == EOF) {
                                throw new ODataException(30073);
                            }
                            else if ((byte) ch == boundary[i]) {
                                if (++i == boundary.length) {
                                    throw new ODataException(30137);
                                }
                                buffer.write(ch);
                            }
                            else {
                                break;
                            }
                        }

                        if (ch != CR) {
                            buffer.write(ch);
                        }     
                    }

                    // If ch is still the colon, the value is unread and readLine collects it up to
                    // CRLF; if the matching loop stopped on CR, only the LF remains to be read.
                    if (ch == CR) {
                        if (is.read() != LF) {
                            throw new ODataException(30138);
                        }
                    }
                    else {
                        readLine(is);
                    }

                    try {
                        value = buffer.toString(charset).trim();
                    }
                    catch (UnsupportedEncodingException e) {
                        throw new ODataException(30139, charset);
                    }

                    // A repeated name replaces the earlier value.
                    headerMap.put(key, value);
                    // Returns to the outer loop to read the next line with fresh line state.
                    break;
                }

                buffer.write(ch);
                crlf = 0;
            }
        }
    }

    /**
     * Finds "boundary=" regardless of case and takes everything after it as the value, so a later
     * parameter such as "; charset=utf-8" makes the match fail with 30128. For "multipart/mixed;
     * boundary=batch_1" it returns the bytes of "--batch_1".
     */
    private byte [] getBoundary(String contentType) throws ODataException {
        byte [] boundary;
        String s = contentType.toLowerCase();
        int pos = s.indexOf(BOUNDARY);
        String boundaryValue;
        Matcher m;
        String value;

        // pos equal to the length minus 9 means "boundary=" ends the header with no value.
        if (pos < 0 || pos == (contentType.length() - BOUNDARY_LEN)) {
            throw new ODataException(30074);
        }

        boundaryValue = contentType.substring(pos + BOUNDARY_LEN);
        m = boundaryRegEx.matcher(boundaryValue);

        // Group 1 holds an unquoted value of 1 to 70 characters; group 2 holds the inside of a
        // quoted value, which may contain spaces but may not end with one.
        if (m.matches()) {
            value = m.group(1);
            if (value == null) {
                value = m.group(2);
            }     

            try {
                // Encoded in the request charset so the bytes compare directly with the raw input.
                boundary = value.getBytes(charset);
                boundary = getDashedBoundary(boundary);
            }
            catch (UnsupportedEncodingException e) {
                throw new ODataException(30139, charset);
            }

            return boundary;
        }
        throw new ODataException(30128, boundaryValue);
    }


    /**
     * Prepends two dashes: "b1" becomes "--b1", two bytes longer.
     */
    private byte [] getDashedBoundary(byte [] boundaryIn) {
        int len = boundaryIn.length;
        byte [] db = new byte[len + 2];
        db[0] = DASH;
        db[1] = DASH;
        for (int i = 0, j = 2; i < len; i++, j++) {
            db[j] = boundaryIn[i];
        }
        return db;
    }

    static {

        // Runs once at class load, before any parser exists.
        HTTP_CHANGESET_METHODS = new HashSet<String>();
        HTTP_CHANGESET_METHODS.add("POST");
        HTTP_CHANGESET_METHODS.add("PUT");
        HTTP_CHANGESET_METHODS.add("PATCH");
        HTTP_CHANGESET_METHODS.add("MERGE");
        HTTP_CHANGESET_METHODS.add("DELETE");

        // Letters, digits and the marks below; space, separators such as ':', '(' and '@', and
        // control bytes are left out.
        TOKEN_CHARS = new HashSet<Integer>();
        TOKEN_CHARS.add((int) '!');
        TOKEN_CHARS.add((int) '#');
        TOKEN_CHARS.add((int) '$');
        TOKEN_CHARS.add((int) '%');
        TOKEN_CHARS.add((int) '&');
        TOKEN_CHARS.add((int) '\'');
        TOKEN_CHARS.add((int) '*');
        TOKEN_CHARS.add((int) '+');
        TOKEN_CHARS.add((int) '-');
        TOKEN_CHARS.add((int) '.');
        TOKEN_CHARS.add((int) '0');
        TOKEN_CHARS.add((int) '1');
        TOKEN_CHARS.add((int) '2');
        TOKEN_CHARS.add((int) '3');
        TOKEN_CHARS.add((int) '4');
        TOKEN_CHARS.add((int) '5');
        TOKEN_CHARS.add((int) '6');
        TOKEN_CHARS.add((int) '7');
        TOKEN_CHARS.add((int) '8');
        TOKEN_CHARS.add((int) '9');
        TOKEN_CHARS.add((int) 'A');
        TOKEN_CHARS.add((int) 'B');
        TOKEN_CHARS.add((int) 'C');
        TOKEN_CHARS.add((int) 'D');
        TOKEN_CHARS.add((int) 'E');
        TOKEN_CHARS.add((int) 'F');
        TOKEN_CHARS.add((int) 'G');
        TOKEN_CHARS.add((int) 'H');
        TOKEN_CHARS.add((int) 'I');
        TOKEN_CHARS.add((int) 'J');
        TOKEN_CHARS.add((int) 'K');
        TOKEN_CHARS.add((int) 'L');
        TOKEN_CHARS.add((int) 'M');
        TOKEN_CHARS.add((int) 'N');
        TOKEN_CHARS.add((int) 'O');
        TOKEN_CHARS.add((int) 'P');
        TOKEN_CHARS.add((int) 'Q');
        TOKEN_CHARS.add((int) 'R');
        TOKEN_CHARS.add((int) 'S');
        TOKEN_CHARS.add((int) 'T');
        TOKEN_CHARS.add((int) 'U');
        TOKEN_CHARS.add((int) 'V');
        TOKEN_CHARS.add((int) 'W');
        TOKEN_CHARS.add((int) 'X');
        TOKEN_CHARS.add((int) 'Y');
        TOKEN_CHARS.add((int) 'Z');
        TOKEN_CHARS.add((int) '^');
        TOKEN_CHARS.add((int) '_');
        TOKEN_CHARS.add((int) '`');
        TOKEN_CHARS.add((int) 'a');
        TOKEN_CHARS.add((int) 'b');
        TOKEN_CHARS.add((int) 'c');
        TOKEN_CHARS.add((int) 'd');
        TOKEN_CHARS.add((int) 'e');
        TOKEN_CHARS.add((int) 'f');
        TOKEN_CHARS.add((int) 'g');
        TOKEN_CHARS.add((int) 'h');
        TOKEN_CHARS.add((int) 'i');
        TOKEN_CHARS.add((int) 'j');
        TOKEN_CHARS.add((int) 'k');
        TOKEN_CHARS.add((int) 'l');
        TOKEN_CHARS.add((int) 'm');
        TOKEN_CHARS.add((int) 'n');
        TOKEN_CHARS.add((int) 'o');
        TOKEN_CHARS.add((int) 'p');
        TOKEN_CHARS.add((int) 'q');
        TOKEN_CHARS.add((int) 'r');
        TOKEN_CHARS.add((int) 's');
        TOKEN_CHARS.add((int) 't');
        TOKEN_CHARS.add((int) 'u');
        TOKEN_CHARS.add((int) 'v');
        TOKEN_CHARS.add((int) 'w');
        TOKEN_CHARS.add((int) 'x');
        TOKEN_CHARS.add((int) 'y');
        TOKEN_CHARS.add((int) 'z');
        TOKEN_CHARS.add((int) '|');
        TOKEN_CHARS.add((int) '~');
    }

    /**
     * Lets readOpBody hand back the body bytes while its return value carries the close-delimiter
     * flag.
     */
    private static class OpBody {
        public byte [] opBody;
    }
}

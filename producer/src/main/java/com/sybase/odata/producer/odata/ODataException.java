/*
 * Carries an HTTP status alongside an odata4j error whose text ProducerMessage looks up by numeric
 * code, always tagged "en-US". Wrapping a Throwable gives a 500 with code 30000 and keeps a dump
 * of the cause as the internal message. writeErrorResponse serialises the exception itself as a
 * JSON or XML error body.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.ExceptionDump;
import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ProducerMessage;

import java.io.Writer;

import org.odata4j.format.FormatWriter;
import org.odata4j.format.json.JsonErrorFormatWriter;
import org.odata4j.format.xml.XmlErrorFormatWriter;

public class ODataException extends org.odata4j.producer.exceptions.ODataException
{
    private static final long serialVersionUID = 1L;
    private HttpStatus httpStatus;
    private String debugMessage;
    
    public ODataException(Throwable e) 
    {
        this(HttpStatus.INTERNAL_SERVER_ERROR, 30000);
        // The dump is set after the delegated constructor has already built the user-facing
        // message, so only getInternalMessage exposes the cause.
        debugMessage = ExceptionDump.getInstance().dumpException(e);
    }

    public ODataException (HttpStatus httpStatus, int errorCode, Object... args) {
        super(errorCode, ProducerMessage.message(errorCode, args), "en-US");
        this.httpStatus = httpStatus;
    }
    
    public ODataException (int errorCode, Object... args) {
        // A code without an explicit status is treated as a client error, so it maps to
        // BAD_REQUEST.
        this(HttpStatus.BAD_REQUEST, errorCode, args);
    }

    public String getInternalMessage()
    {
        // Falls back to the user-facing message when no cause was wrapped.
        if (debugMessage == null) {
            return getMessage();
        } else {
            return debugMessage;
        }
    }

    public HttpStatus getStatus()
    {
        return httpStatus;
    }

@SuppressWarnings("resource")
    public void writeErrorResponse(final boolean json, final Writer writer)
    {
        final FormatWriter temp;

        // json  - the result (true - JSON response requested/ false XML)
        if (json) {
            temp =  new JsonErrorFormatWriter(null);
        } else {
            temp = new XmlErrorFormatWriter();
        }
        temp.write(null, writer, this);
    }
}

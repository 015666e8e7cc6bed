/*
 * Builds one access-log line for each HTTP request that Jetty hands to log, in the NCSA common
 * layout (client address, user, bracketed timestamp, quoted request line, status, byte count), and
 * passes it to ProducerLogger.request. When DEBUG verbosity is loggable, it adds quoted Referer,
 * User-Agent and cookie fields. One date formatter is shared by all calls, so formatting is
 * serialized on it.
 */
package com.sybase.odata.producer.server;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.Verbosity;

import java.text.SimpleDateFormat;

import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * Class to manage logging HTTP requests on the SAP Sybase OData Server.
 *
 */
class RequestLogger extends AbstractLifeCycle implements RequestLog
{
    /**
     * No-arg constructor
     */
    public RequestLogger()
    {
    }

    /**
     * Shared by every call to log; the Z pattern letter writes the numeric zone offset, such as
     * +0100.
     */
    private SimpleDateFormat NCSA_FORMAT = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z");

    /**
     * Method invoked by Jetty to log the HTTP request
     */
    public void log(Request request, Response response)
    {
        StringBuilder buf = new StringBuilder();

        // IP Address
        buf.append(request.getRemoteAddr());

        // -
        buf.append(" - ");

        // User name
        Authentication auth = request.getAuthentication();

        // Only an authenticated user contributes a name; any other Authentication value, including
        // null, logs '-'.
        if (auth instanceof Authentication.User) {
            buf.append(((Authentication.User) auth).getUserIdentity().getUserPrincipal().getName());
        } else {
            buf.append('-');
        }

        // [ ] (timestamp)
        buf.append(" [");
        // SimpleDateFormat is not thread safe and requests are logged concurrently
        synchronized (NCSA_FORMAT) {
            buf.append(NCSA_FORMAT.format(request.getTimeStamp()));
        }
        buf.append("] ");

        // Method
        buf.append('"');
        buf.append(request.getMethod());
        buf.append(' ');

        // URI
        buf.append(request.getUri().toString());
        buf.append(' ');

        // Protocol
        buf.append(request.getProtocol());
        buf.append('"');
        buf.append(' ');

        // Response Status Code
        if (request.getAsyncContinuation().isInitial()) {
            // The status is written only on the initial dispatch of the async continuation; other
            // dispatches log '-'.
            buf.append(response.getStatus());
        } else {
            buf.append('-');
        }
        buf.append(' ');

        // Response Content Length
        long responseLength = response.getContentCount();
        // A negative content count logs '-' instead of a number.
        if (responseLength >= 0) {
            buf.append(responseLength);
        } else {
            buf.append('-');
        }

        // Missing headers become "-", and the cookie field is always written as "-".
        if (ProducerLogger.isLoggable(Verbosity.DEBUG)) {
            // Referer
            String referer = request.getHeader("Referer");

            if (referer == null) {
                referer = "-";
            }
            buf.append(' ');
            buf.append("\"" + referer + "\"");

            // Agent
            String agent = request.getHeader("User-Agent");
            if (agent == null) {
                agent = "-";
            }
            buf.append(' ');
            buf.append("\"" + agent + "\"");

            // Cookies
            buf.append(" \"-\"");
        }
        ProducerLogger.request(buf.toString());
    }
}

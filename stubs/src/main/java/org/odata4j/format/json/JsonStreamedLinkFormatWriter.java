// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.json;

import java.io.IOException;
import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.Throwables;
import org.odata4j.format.SingleLink;
import org.odata4j.format.StreamedLinkFormatWriter;

/**
 * Writes one link as JSON, through 0.7.0's JsonSingleLinkFormatWriter at end.
 */
public class JsonStreamedLinkFormatWriter implements StreamedLinkFormatWriter
{
    private final String jsonpCallback;
    private final UriInfo uriInfo;
    private final Writer writer;
    private SingleLink link;

    public JsonStreamedLinkFormatWriter(final String jsonpCallback, final UriInfo uriInfo, final Writer writer)
    {
        this.jsonpCallback = jsonpCallback;
        this.uriInfo = uriInfo;
        this.writer = writer;
    }

    public void start()
    {
    }

    public void writeLink(final SingleLink link)
    {
        this.link = link;
    }

    public void end()
    {
        new JsonSingleLinkFormatWriter(jsonpCallback).write(uriInfo, writer, link);
        try {
            writer.flush();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }
}

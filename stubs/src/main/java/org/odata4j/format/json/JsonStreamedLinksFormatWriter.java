// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.json;

import java.io.IOException;
import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.Throwables;
import org.odata4j.format.NextLinks;
import org.odata4j.format.SingleLink;
import org.odata4j.format.StreamedLinksFormatWriter;

/**
 * Writes a links collection as JSON, row by row:
 * {"d":{"results":[{"uri":...},...],"__count":"n","__next":...}}, count and next link optional.
 * 0.7.0's JsonSingleLinksFormatWriter writes neither count nor next link.
 */
public class JsonStreamedLinksFormatWriter implements StreamedLinksFormatWriter
{
    private final String jsonpCallback;
    private final UriInfo uriInfo;
    private final Writer out;
    private final JsonWriter writer;
    private Integer inlineCount;
    private int written;

    public JsonStreamedLinksFormatWriter(final String jsonpCallback, final UriInfo uriInfo, final Writer writer)
    {
        this.jsonpCallback = jsonpCallback;
        this.uriInfo = uriInfo;
        this.out = writer;
        this.writer = new JsonWriter(writer);
    }

    public void start(final Integer inlineCount)
    {
        this.inlineCount = inlineCount;
        if (jsonpCallback != null) {
            writer.startCallback(jsonpCallback);
        }
        writer.startObject();
        writer.writeName("d");
        writer.startObject();
        writer.writeName("results");
        writer.startArray();
    }

    public void writeLink(final SingleLink link)
    {
        if (written++ > 0) {
            writer.writeSeparator();
        }
        writer.startObject();
        writer.writeName("uri");
        writer.writeString(link.getUri());
        writer.endObject();
    }

    public void end(final String skipToken)
    {
        writer.endArray();
        if (inlineCount != null) {
            writer.writeSeparator();
            writer.writeName("__count");
            writer.writeString(inlineCount.toString());
        }
        if (skipToken != null) {
            writer.writeSeparator();
            writer.writeName("__next");
            writer.writeString(NextLinks.uri(uriInfo, written, skipToken));
        }
        writer.endObject();
        writer.endObject();
        if (jsonpCallback != null) {
            writer.endCallback();
        }
        try {
            out.flush();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }
}

/*
 * Writes a list of entity links as JSON or XML, chosen from the request's output format. start
 * takes the inline count and end takes the skip token. Each writeLink call in between adds one
 * entity's link, built from the service root captured at construction.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.URIInfo;

import java.io.Writer;

import org.odata4j.format.SingleLinks;
import org.odata4j.format.StreamedLinksFormatWriter;
import org.odata4j.format.json.JsonStreamedLinksFormatWriter;
import org.odata4j.format.xml.XmlStreamedLinksFormatWriter;

public class ODataLinksWriter
{
    private StreamedLinksFormatWriter writer;
    private String serviceRoot;

    public ODataLinksWriter(final ODataRequest request, final Writer writer)
    {
        final URIInfo uriInfo = request.getURIInfo();

        // The root is read once here and reused for every link written.
        serviceRoot = uriInfo.getServiceRoot();
        if (request.getOutputFormat() == ODataRequest.Format.JSON) {
            this.writer = new JsonStreamedLinksFormatWriter(null, uriInfo, writer);
        } else {
            this.writer = new XmlStreamedLinksFormatWriter(uriInfo, writer);
        }
    }

    /*
     * Start writing a list of links.
     */
    public void start(Integer inlineCount)
    {
        // inlineCount is passed through unchanged.
        writer.start(inlineCount);
    }

    /*
     * End writing a list of links
     */
    public void end(String skipToken)
    {
        // skipToken is passed through unchanged to close the list.
        writer.end(skipToken);
    }

    public void writeLink(final ODataEntity entity)
    {
        // Each call adds one link, built from the entity and the stored service root.
        writer.writeLink(SingleLinks.create(serviceRoot, entity.getEntity()));
    }
}

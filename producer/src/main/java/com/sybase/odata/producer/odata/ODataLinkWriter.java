/*
 * Writes the link for a single entity as JSON when the request's output format is JSON, and as XML
 * otherwise. The service root, captured once from the request's URI info, is combined with each
 * entity by SingleLinks.create to form the link. Output is framed by start and end around
 * writeLink.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.URIInfo;

import java.io.Writer;

import org.odata4j.format.SingleLinks;
import org.odata4j.format.StreamedLinkFormatWriter;
import org.odata4j.format.json.JsonStreamedLinkFormatWriter;
import org.odata4j.format.xml.XmlStreamedLinkFormatWriter;

public class ODataLinkWriter
{
    private StreamedLinkFormatWriter writer;
    private String serviceRoot;

    public ODataLinkWriter(final ODataRequest request, final Writer writer)
    {
        final URIInfo uriInfo = request.getURIInfo();

        // The root is read once at construction and reused for every writeLink call.
        serviceRoot = uriInfo.getServiceRoot();
        if (request.getOutputFormat() == ODataRequest.Format.JSON) {
            this.writer = new JsonStreamedLinkFormatWriter(null, uriInfo, writer);
        } else {
            this.writer = new XmlStreamedLinkFormatWriter(uriInfo, writer);
        }
    }

    /*
     * Start writing a link.
     */
    public void start()
    {
        writer.start();
    }

    /*
     * End writing a link
     */
    public void end()
    {
        writer.end();
    }

    public void writeLink(final ODataEntity entity)
    {
        // The link is derived from the wrapped OEntity and the stored service root.
        writer.writeLink(SingleLinks.create(serviceRoot, entity.getEntity()));
    }
}

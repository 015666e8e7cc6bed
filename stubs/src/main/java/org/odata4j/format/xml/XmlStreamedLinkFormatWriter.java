// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.xml;

import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.format.SingleLink;
import org.odata4j.format.StreamedLinkFormatWriter;

/**
 * Writes one link as an XML uri element, through 0.7.0's AtomSingleLinkFormatWriter at end.
 */
public class XmlStreamedLinkFormatWriter implements StreamedLinkFormatWriter
{
    private final UriInfo uriInfo;
    private final Writer writer;
    private SingleLink link;

    public XmlStreamedLinkFormatWriter(final UriInfo uriInfo, final Writer writer)
    {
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
        new AtomSingleLinkFormatWriter().write(uriInfo, writer, link);
    }
}

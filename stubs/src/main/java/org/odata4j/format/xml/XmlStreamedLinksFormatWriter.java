// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.xml;

import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.format.NextLinks;
import org.odata4j.format.SingleLink;
import org.odata4j.format.StreamedLinksFormatWriter;
import org.odata4j.stax2.QName2;
import org.odata4j.stax2.XMLFactoryProvider2;
import org.odata4j.stax2.XMLWriter2;

/**
 * Writes a links collection as XML, row by row: a links element holding an optional m:count,
 * one uri element per link and an optional next element. 0.7.0's AtomSingleLinksFormatWriter
 * names its root link and writes neither count nor next link.
 */
public class XmlStreamedLinksFormatWriter extends XmlFormatWriter implements StreamedLinksFormatWriter
{
    private final UriInfo uriInfo;
    private final XMLWriter2 writer;
    private int written;

    public XmlStreamedLinksFormatWriter(final UriInfo uriInfo, final Writer writer)
    {
        this.uriInfo = uriInfo;
        this.writer = XMLFactoryProvider2.getInstance().newXMLWriterFactory2().createXMLWriter(writer);
    }

    public void start(final Integer inlineCount)
    {
        writer.startDocument();
        writer.startElement(new QName2("links"), d);
        writer.writeNamespace("m", m);
        if (inlineCount != null) {
            writeElement(writer, "m:count", inlineCount.toString());
        }
    }

    public void writeLink(final SingleLink link)
    {
        writeElement(writer, "uri", link.getUri());
        written++;
    }

    public void end(final String skipToken)
    {
        if (skipToken != null) {
            writeElement(writer, "next", NextLinks.uri(uriInfo, written, skipToken));
        }
        writer.endElement("links");
        writer.endDocument();
    }
}

/*
 * Holds the EdmDataServices model and serialises it in two ways. writeServiceDoc writes the
 * service document, as JSON or Atom depending on the request's output format, using the request's
 * URI info. writeMetadata writes the full EDMX document, ignoring the request format.
 */
package com.sybase.odata.producer.odata;

import java.io.Writer;

import org.odata4j.edm.EdmDataServices;
import org.odata4j.format.FormatWriter;
import org.odata4j.format.json.JsonServiceDocumentFormatWriter;
import org.odata4j.format.xml.AtomServiceDocumentFormatWriter;
import org.odata4j.format.xml.EdmxFormatWriter;

public class ODataMetadata
{
    private EdmDataServices metadata;

    public ODataMetadata(EdmDataServices metadata)
    {
        this.metadata = metadata;
    }

    public EdmDataServices getMetadata()
    {
        return metadata;
    }

    @SuppressWarnings("resource")
    public void writeServiceDoc(final ODataRequest request, final Writer writer) throws ODataException
    {
        FormatWriter<EdmDataServices> serviceDoc = null;

        if (request.getOutputFormat() == ODataRequest.Format.JSON) {
            serviceDoc = new JsonServiceDocumentFormatWriter(null);
        } else {
            serviceDoc = new AtomServiceDocumentFormatWriter();
        }

        // The request's URI info is passed so the service document is written against this
        // request's addressing.
        serviceDoc.write(request.getURIInfo(), writer, metadata);
    }

    public void writeMetadata(final Writer writer) throws ODataException
    {
        // EDMX output does not depend on any request, so no output format is consulted.
        EdmxFormatWriter.write(metadata, writer);
    }
}

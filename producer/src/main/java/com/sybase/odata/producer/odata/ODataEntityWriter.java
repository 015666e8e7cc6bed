/*
 * Wraps an odata4j streamed entity writer, choosing JSON when the request's output format is JSON
 * and Atom otherwise. start and end bracket the entity output.
 */
package com.sybase.odata.producer.odata;

import java.io.Writer;

import org.odata4j.format.StreamedEntityFormatWriter;
import org.odata4j.format.json.JsonStreamedEntityFormatWriter;
import org.odata4j.format.xml.AtomStreamedEntityFormatWriter;

public class ODataEntityWriter extends ODataWriter
{
    private StreamedEntityFormatWriter writer;

    public ODataEntityWriter(final ODataRequest request, final Writer writer)
    {
        if (request.getOutputFormat() == ODataRequest.Format.JSON) {
            this.writer = new JsonStreamedEntityFormatWriter(null, request.getURIInfo(), writer);
        } else {
            this.writer = new AtomStreamedEntityFormatWriter(request.getURIInfo(), writer);
        }

        // The same writer is also stored in the ODataWriter base class field, so methods inherited
        // from the base write to this stream.
        super.writer = this.writer;
    }

    public void start()
    {
        writer.start();
    }

    public void end()
    {
        writer.end();
    }
}

// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.json;

import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.format.EntityTreeBuffer;

/**
 * Writes one entity as JSON, through 0.7.0's JsonEntryFormatWriter.
 */
public class JsonStreamedEntityFormatWriter extends EntityTreeBuffer
{
    public JsonStreamedEntityFormatWriter(final String jsonpCallback, final UriInfo uriInfo, final Writer writer)
    {
        super(new JsonEntryFormatWriter(jsonpCallback), uriInfo, writer);
    }
}

// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.xml;

import java.io.Writer;

import javax.ws.rs.core.UriInfo;

import org.odata4j.format.EntityTreeBuffer;

/**
 * Writes a feed as Atom, through 0.7.0's AtomFeedFormatWriter.
 */
public class AtomStreamedFeedFormatWriter extends EntityTreeBuffer
{
    public AtomStreamedFeedFormatWriter(final UriInfo uriInfo, final Writer writer)
    {
        super(new AtomFeedFormatWriter(), uriInfo, writer);
    }
}

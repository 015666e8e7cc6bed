/*
 * Wraps an odata4j streamed feed writer, choosing JSON or Atom from the request's output format.
 * Callers open the feed with startFeed and close it with endFeed.
 */
package com.sybase.odata.producer.odata;

import java.io.Writer;

import org.odata4j.format.StreamedFeedFormatWriter;
import org.odata4j.format.json.JsonStreamedFeedFormatWriter;
import org.odata4j.format.xml.AtomStreamedFeedFormatWriter;

public class ODataFeedWriter extends ODataWriter
{
    private StreamedFeedFormatWriter writer;

    public ODataFeedWriter(final ODataRequest request, final Writer writer)
    {
        if (request.getOutputFormat() == ODataRequest.Format.JSON) {
            this.writer = new JsonStreamedFeedFormatWriter(null, request.getURIInfo(), writer);
        } else {
            this.writer = new AtomStreamedFeedFormatWriter(request.getURIInfo(), writer);
        }
        
        // The writer is shared with the ODataWriter base so inherited methods write into the same
        // feed.
        super.writer = this.writer;
    }

    /*
     * Start writing a feed.
     */
    public void startFeed(final Integer inlineCount, final String title)
    {
        // inlineCount and title are passed through unchanged.
        writer.startFeed(inlineCount, title);
    }
    /*
     * End writing a feed
     */
    public void endFeed(final String skipToken)
    {
        // skipToken is passed through unchanged to close the feed.
        writer.endFeed(skipToken);
    }
}

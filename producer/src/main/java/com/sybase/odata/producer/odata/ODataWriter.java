package com.sybase.odata.producer.odata;

import org.odata4j.format.StreamedFormatWriter;

/**
 * Writes entities and their links for the entity and feed writers, through the writer each
 * subclass sets.
 */
public abstract class ODataWriter
{
    protected StreamedFormatWriter writer;

    public void startEntity(final ODataEntity entity)
    {
        writer.startEntity(entity.getEntity());
    }

    public void endEntity()
    {
        writer.endEntity();
    }

    /**
     * Starts an inline link; the linked entities are written before endLink.
     */
    public void startLink(final ODataLink link)
    {
        writer.startLink(link.getLink());
    }

    public void endLink()
    {
        writer.endLink();
    }

    public void writeDeferredLink(final ODataLink link)
    {
        writer.writeDeferredLink(link.getLink());
    }
}

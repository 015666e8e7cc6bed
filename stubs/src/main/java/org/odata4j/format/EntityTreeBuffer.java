// Part of the stand-in for the modified odata4j the program was written against: shared by the streamed writers.
package org.odata4j.format;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.ws.rs.core.UriInfo;

import org.odata4j.core.OEntities;
import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;
import org.odata4j.core.OLinks;
import org.odata4j.core.Throwables;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.producer.BaseResponse;
import org.odata4j.producer.Responses;

/**
 * Rebuilds the entity tree from the streamed calls and hands the whole response to a 0.7.0
 * writer at end or endFeed. Nothing is written before then, so a failure while rows are read
 * still leaves the response clean for an error body.
 */
public abstract class EntityTreeBuffer implements StreamedEntityFormatWriter, StreamedFeedFormatWriter
{
    /** An open entity with its links so far, or an open expanded link with its entities so far. */
    private static class Frame
    {
        final OEntity entity;
        final OLink link;
        final List<OLink> links = new ArrayList<OLink>();
        final List<OEntity> entities = new ArrayList<OEntity>();

        Frame(final OEntity entity, final OLink link)
        {
            this.entity = entity;
            this.link = link;
        }
    }

    @SuppressWarnings("rawtypes")
    private final FormatWriter target;
    private final UriInfo uriInfo;
    private final Writer out;
    private final Deque<Frame> open = new ArrayDeque<Frame>();
    private final List<OEntity> roots = new ArrayList<OEntity>();
    private Integer inlineCount;
    private String title;

    protected EntityTreeBuffer(final FormatWriter<?> target, final UriInfo uriInfo, final Writer out)
    {
        this.target = target;
        this.uriInfo = uriInfo;
        this.out = out;
    }

    public void start()
    {
    }

    public void startFeed(final Integer inlineCount, final String title)
    {
        this.inlineCount = inlineCount;
        this.title = title;
    }

    public void startEntity(final OEntity entity)
    {
        open.push(new Frame(entity, null));
    }

    public void writeDeferredLink(final OLink link)
    {
        open.peek().links.add(link);
    }

    public void startLink(final OLink link)
    {
        open.push(new Frame(null, link));
    }

    public void endLink()
    {
        Frame f = open.pop();
        OLink l = f.link;
        if (l.isCollection()) {
            open.peek().links.add(OLinks.relatedEntitiesInline(l.getRelation(), l.getTitle(), l.getHref(), f.entities));
        } else {
            open.peek().links.add(OLinks.relatedEntityInline(l.getRelation(), l.getTitle(), l.getHref(),
                    f.entities.isEmpty() ? null : f.entities.get(0)));
        }
    }

    public void endEntity()
    {
        Frame f = open.pop();
        OEntity e = f.entity;
        OEntity built = OEntities.create(e.getEntitySet(), e.getEntityType(), e.getEntityKey(), e.getProperties(),
                f.links);
        if (open.isEmpty()) {
            roots.add(built);
        } else {
            open.peek().entities.add(built);
        }
    }

    public void end()
    {
        write(uriInfo, Responses.entity(roots.get(0)));
    }

    public void endFeed(final String skipToken)
    {
        // With no rows the feed title names the entity set (sets and their types share names).
        EdmEntitySet entitySet = roots.isEmpty() ? EdmEntitySet.newBuilder().setName(title).build()
                : roots.get(0).getEntitySet();
        UriInfo ui = (skipToken == null) ? uriInfo : NextLinks.adjusted(uriInfo, roots.size());
        write(ui, Responses.entities(roots, entitySet, inlineCount, skipToken));
    }

    @SuppressWarnings("unchecked")
    private void write(final UriInfo ui, final BaseResponse response)
    {
        target.write(ui, out, response);
        try {
            out.flush();
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }
}

// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format;

import org.odata4j.core.OEntity;
import org.odata4j.core.OLink;

/**
 * Entity and link calls shared by the streamed entity and feed writers. Per entity: startEntity,
 * then per navigation property startLink ... endLink or writeDeferredLink, then endEntity.
 */
public interface StreamedFormatWriter
{
    void startEntity(OEntity entity);

    void endEntity();

    /** Opens an expanded link; the related entities follow until endLink. */
    void startLink(OLink link);

    void endLink();

    void writeDeferredLink(OLink link);
}

// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format;

/**
 * Writes a feed of the entities given between startFeed and endFeed.
 */
public interface StreamedFeedFormatWriter extends StreamedFormatWriter
{
    /** inlineCount is null unless a count is to be written. */
    void startFeed(Integer inlineCount, String title);

    /** skipToken is null unless a next link is to be written. */
    void endFeed(String skipToken);
}

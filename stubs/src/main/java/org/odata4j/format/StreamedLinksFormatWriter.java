// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format;

/**
 * Writes a collection of the links given between start and end.
 */
public interface StreamedLinksFormatWriter
{
    /** inlineCount is null unless a count is to be written. */
    void start(Integer inlineCount);

    void writeLink(SingleLink link);

    /** skipToken is null unless a next link is to be written. */
    void end(String skipToken);
}

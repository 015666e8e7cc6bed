// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format;

/**
 * Writes the one link given between start and end.
 */
public interface StreamedLinkFormatWriter
{
    void start();

    void writeLink(SingleLink link);

    void end();
}

// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format;

/**
 * Writes one entity, given between start and end.
 */
public interface StreamedEntityFormatWriter extends StreamedFormatWriter
{
    void start();

    void end();
}

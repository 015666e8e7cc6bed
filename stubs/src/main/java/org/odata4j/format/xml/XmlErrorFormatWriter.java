// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.xml;

/**
 * Writes an error as XML: 0.7.0's AtomErrorFormatWriter under the name the program uses.
 */
public class XmlErrorFormatWriter extends AtomErrorFormatWriter
{
}

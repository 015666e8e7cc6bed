// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.json;

import java.io.Reader;

import org.odata4j.core.OProperty;
import org.odata4j.format.FormatParser;
import org.odata4j.format.Settings;

/**
 * Parses one property from a JSON body {"Name": value}. 0.7.0's JsonEntryFormatParser reads it
 * as an entry and types the value from the entity type of the settings.
 */
public class JsonPropertyFormatParser implements FormatParser<OProperty<?>>
{
    private final Settings settings;

    public JsonPropertyFormatParser(final Settings settings)
    {
        this.settings = settings;
    }

    public OProperty<?> parse(final Reader reader)
    {
        return new JsonEntryFormatParser(settings).parse(reader).getEntity().getProperties().get(0);
    }
}

// Stands in for the modified odata4j the program was written against; odata4j 0.7.0 lacks it.
package org.odata4j.format.xml;

import java.io.Reader;

import javax.xml.stream.XMLStreamException;

import org.odata4j.core.CoreException;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;
import org.odata4j.format.FormatParser;
import org.odata4j.stax2.StartElement2;
import org.odata4j.stax2.XMLEvent2;
import org.odata4j.stax2.XMLEventReader2;
import org.odata4j.stax2.XMLFactoryProvider2;

/**
 * Parses one property from an XML body <d:Name m:type=... m:null=...>value</d:Name>. The type is
 * m:type, else the property's type in the entity set, else Edm.String. Malformed XML gives a
 * CoreException with code 1.
 */
public class XmlPropertyFormatParser extends XmlFormatParser implements FormatParser<OProperty<?>>
{
    private final EdmDataServices metadata;
    private final String entitySetName;

    public XmlPropertyFormatParser(final EdmDataServices metadata, final String entitySetName)
    {
        this.metadata = metadata;
        this.entitySetName = entitySetName;
    }

    public OProperty<?> parse(final Reader reader)
    {
        try {
            XMLEventReader2 r = XMLFactoryProvider2.getInstance().newXMLInputFactory2().createXMLEventReader(reader);
            XMLEvent2 event = r.nextEvent();
            while (!event.isStartElement()) {
                event = r.nextEvent();
            }
            StartElement2 start = event.asStartElement();
            String name = start.getName().getLocalPart();
            String typeName = getAttributeValueIfExists(start, M_TYPE);
            if (typeName == null) {
                EdmProperty property = metadata.getEdmEntitySet(entitySetName).getType().findProperty(name);
                typeName = (property == null) ? EdmSimpleType.STRING.getFullyQualifiedTypeName()
                        : property.getType().getFullyQualifiedTypeName();
            }
            EdmSimpleType<?> type = EdmType.getSimple(typeName);
            if ("true".equals(getAttributeValueIfExists(start, M_NULL))) {
                return OProperties.null_(name, type);
            }
            return OProperties.parseSimple(name, type, r.getElementText());
        } catch (RuntimeException e) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (t instanceof XMLStreamException) {
                    throw new CoreException(1, t.getMessage(), e);
                }
            }
            throw e;
        }
    }
}

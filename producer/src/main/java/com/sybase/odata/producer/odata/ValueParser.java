package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.RequestWrapper;

import java.io.IOException;
import java.io.Reader;

import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmType;

/**
 * A singleton that reads a raw $value request body as a value of a given EDM type.
 */
public class ValueParser
{
    private static volatile ValueParser instance = null;

    private ValueParser()
    {
    }

    public static ValueParser getInstance()
    {
        if (instance == null) {
            synchronized (ValueParser.class) {
                if (instance == null) {
                    instance = new ValueParser();
                }
            }
        }
        return instance;
    }

    /**
     * The whole body is the plain text form of the value, without quotes or prefix, e.g. 42, true
     * or 2012-01-02T03:04:05. Text the type does not accept fails with 30001.
     */
    public OProperty<?> parseSimple(final String propertyName, final String edmTypeName, final RequestWrapper body)
        throws ODataException
    {
        StringBuilder value = new StringBuilder();
        char[] buffer = new char[256];
        try {
            Reader reader = body.getReader();
            for (int count = reader.read(buffer); count != -1; count = reader.read(buffer)) {
                value.append(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new ODataException(e);
        }
        try {
            return OProperties.parseSimple(propertyName, EdmType.getSimple(edmTypeName), value.toString());
        } catch (RuntimeException e) {
            throw new ODataException(30001, value.toString(), edmTypeName);
        }
    }
}

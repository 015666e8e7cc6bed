package com.sybase.odata.producer.odata;

import java.io.StringReader;
import java.math.BigDecimal;

import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.UnsignedByte;
import org.odata4j.edm.EdmSimpleType;
import org.odata4j.edm.EdmType;

/**
 * A singleton that reads one literal in URI form, as in key predicates and $skiptoken values, as
 * a value of a given EDM type.
 */
public class URLTypeParser
{
    private static volatile URLTypeParser instance = null;

    private URLTypeParser()
    {
    }

    public static URLTypeParser getInstance()
    {
        if (instance == null) {
            synchronized (URLTypeParser.class) {
                if (instance == null) {
                    instance = new URLTypeParser();
                }
            }
        }
        return instance;
    }

    /**
     * A null literal gives a null value. The literal's suffix need not match the type: an integer
     * is taken for any integer type whose range holds it, and any number for Decimal, Double and
     * Single. Anything else fails with 30001.
     */
    public OProperty<?> parseSimple(final String propertyName, final String edmTypeName, final String uriLiteral)
        throws ODataException
    {
        EdmSimpleType<?> type = EdmType.getSimple(edmTypeName);
        Object value = null;

        try {
            if (uriLiteral != null) {
                ODataLexer lexer = new ODataLexer(new StringReader(uriLiteral));
                lexer.scan();
                value = lexer.getLiteralValue();
                if ((type == null) || (lexer.getLiteralType() == null) || (lexer.scan() != ODataParser.YYEOFTOKEN)) {
                    throw new IllegalArgumentException(uriLiteral);
                }
                value = convert(type, value);
            }
        } catch (RuntimeException e) {
            throw new ODataException(30001, uriLiteral, edmTypeName);
        }
        if (value == null) {
            return OProperties.null_(propertyName, type);
        }
        return OProperties.simple(propertyName, type, value);
    }

    private static Object convert(final EdmSimpleType<?> type, final Object value)
    {
        if ((value == null) || type.getCanonicalJavaType().isInstance(value)) {
            return value;
        }
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException(value.toString());
        }
        Number number = (Number) value;
        if (type == EdmSimpleType.DOUBLE) {
            return Double.valueOf(number.doubleValue());
        } else if (type == EdmSimpleType.SINGLE) {
            return Float.valueOf(number.floatValue());
        }
        // Exact conversions: a fraction or a value out of range throws ArithmeticException.
        BigDecimal exact = new BigDecimal(number.toString());
        if (type == EdmSimpleType.DECIMAL) {
            return exact;
        } else if (type == EdmSimpleType.INT64) {
            return Long.valueOf(exact.longValueExact());
        } else if (type == EdmSimpleType.INT32) {
            return Integer.valueOf(exact.intValueExact());
        } else if (type == EdmSimpleType.INT16) {
            return Short.valueOf(exact.shortValueExact());
        } else if (type == EdmSimpleType.SBYTE) {
            return Byte.valueOf(exact.byteValueExact());
        } else if (type == EdmSimpleType.BYTE) {
            return UnsignedByte.valueOf(exact.intValueExact());
        }
        throw new IllegalArgumentException(value.toString());
    }
}

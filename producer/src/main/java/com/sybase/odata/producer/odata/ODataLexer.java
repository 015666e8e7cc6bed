package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.LocalTime;
import org.odata4j.core.OSimpleObjects;
import org.odata4j.edm.EdmSimpleType;

/**
 * Hand-written tokenizer for $filter feeding ODataParser; it returns ODataParser's token codes.
 * Positions are 1-based columns of a token's first character. URLTypeParser reads single literals
 * through scan.
 */
class ODataLexer
{
    /**
     * Must equal ODataParser.YYEOFTOKEN (0). It is returned again on every call after the end.
     */
    private static final short ENDINPUT = 0;
    /**
     * NaN, INF and Infinity take a d (Double) or f (Single) suffix; the infinities may have a minus.
     */
    private static final String NAN_INF = "(-?(INF|Infinity)|NaN)[dDfF]";
    private static final Map<String, Short> OPERATORS = new HashMap<String, Short>();
    private static final Map<String, Short> METHODS = new HashMap<String, Short>();

    static {
        OPERATORS.put("or", ODataParser.OR);
        OPERATORS.put("and", ODataParser.AND);
        OPERATORS.put("ne", ODataParser.NOT_EQUAL);
        OPERATORS.put("eq", ODataParser.EQUAL);
        OPERATORS.put("ge", ODataParser.GREATER_EQUAL);
        OPERATORS.put("le", ODataParser.LESS_EQUAL);
        OPERATORS.put("gt", ODataParser.GREATER_THAN);
        OPERATORS.put("lt", ODataParser.LESS_THAN);
        OPERATORS.put("sub", ODataParser.SUBTRACT);
        OPERATORS.put("add", ODataParser.ADD);
        OPERATORS.put("mod", ODataParser.MOD);
        OPERATORS.put("div", ODataParser.DIVIDE);
        OPERATORS.put("mul", ODataParser.MULTIPLY);
        OPERATORS.put("not", ODataParser.NOT);
        METHODS.put("length", ODataParser.LENGTH_METHOD);
        METHODS.put("round", ODataParser.ROUND_METHOD);
        METHODS.put("floor", ODataParser.FLOOR_METHOD);
        METHODS.put("ceiling", ODataParser.CEILING_METHOD);
        METHODS.put("toupper", ODataParser.TOUPPER_METHOD);
        METHODS.put("tolower", ODataParser.TOLOWER_METHOD);
        METHODS.put("cast", ODataParser.CAST_METHOD);
        METHODS.put("isof", ODataParser.ISOF_METHOD);
        METHODS.put("indexof", ODataParser.INDEX_OF_METHOD);
        METHODS.put("startswith", ODataParser.STARTS_WITH_METHOD);
        METHODS.put("endswith", ODataParser.ENDS_WITH_METHOD);
        METHODS.put("trim", ODataParser.TRIM_METHOD);
        METHODS.put("substring", ODataParser.SUBSTRING_METHOD);
        METHODS.put("substringof", ODataParser.SUBSTRING_OF_METHOD);
        METHODS.put("concat", ODataParser.CONCAT_METHOD);
        METHODS.put("year", ODataParser.YEAR_METHOD);
        METHODS.put("month", ODataParser.MONTH_METHOD);
        METHODS.put("day", ODataParser.DAY_METHOD);
        METHODS.put("hour", ODataParser.HOUR_METHOD);
        METHODS.put("minute", ODataParser.MINUTE_METHOD);
        METHODS.put("second", ODataParser.SECOND_METHOD);
    }

    private String text;
    private int pos;
    private short token = -1;
    private int tokenStart;
    private String tokenText = "";
    private Expression tokenValue = null;
    private ODataType literalType;
    private Object literalValue;

    /**
     * Reads the whole input at once, so tokens can look ahead.
     */
    public ODataLexer(Reader inputRdr)
    {
        StringBuilder input = new StringBuilder();
        char[] buffer = new char[256];
        try {
            for (int count = inputRdr.read(buffer); count != -1; count = inputRdr.read(buffer)) {
                input.append(buffer, 0, count);
            }
        } catch (IOException e) {
            throw new ODataException(e);
        }
        text = input.toString();
        pos = 0;
    }

    public short getNextToken()
        throws ODataException
    {
        token = scan();
        tokenValue = null;
        if (literalType != null) {
            try {
                tokenValue = new LiteralExpression(literalType, literalValue, tokenStart);
            } catch (UnresolvedException e) {
                throw new ODataException(30101, Integer.valueOf(tokenStart));
            }
        } else if (token != ENDINPUT) {
            // Operator, parenthesis and method tokens only need a position; IDENTIFIER values must
            // be IdentifierExpression.
            tokenValue = new IdentifierExpression(tokenText, tokenStart);
        }
        return token;
    }

    public Expression getTokenValue()
    {
        return tokenValue;
    }

    /**
     * Always throws, so the parser never goes on after a token it has no action for.
     */
    public void syntaxError()
        throws ODataException
    {
        throw new ODataException(30104);
    }

    /**
     * Type of the literal scanned last, or null when that token was no literal.
     */
    ODataType getLiteralType()
    {
        return literalType;
    }

    /**
     * Java value of the literal scanned last, of odata4j's class for its type.
     */
    Object getLiteralValue()
    {
        return literalValue;
    }

    /**
     * Scans the next token without building its value. A literal leaves its type and Java value
     * behind instead.
     */
    short scan()
        throws ODataException
    {
        short code;

        literalType = null;
        literalValue = null;
        while ((pos < text.length()) && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        int start = pos;
        tokenStart = pos + 1;
        if (pos >= text.length()) {
            tokenText = "";
            return ENDINPUT;
        }
        char next = text.charAt(pos);
        switch (next) {
        case '(':
            pos++;
            code = ODataParser.OPEN_PAREN;
            break;
        case ')':
            pos++;
            code = ODataParser.CLOSE_PAREN;
            break;
        case ',':
            pos++;
            code = ODataParser.COMMA;
            break;
        case '/':
            pos++;
            code = ODataParser.SLASH;
            break;
        case '\'':
            code = literal(ODataParser.STRING_LITERAL, ODataType.EDM_STRING, quoted());
            break;
        // A minus directly before a digit or an infinity is the sign of a literal; any other minus
        // is NEGATE.
        case '-':
            int end = wordEnd(pos + 1);
            if (digitAt(pos + 1)) {
                code = number();
            } else if (text.substring(pos, end).matches(NAN_INF)) {
                pos = end;
                code = nanInf(text.substring(start, end));
            } else {
                pos++;
                code = ODataParser.NEGATE;
            }
            break;
        default:
            if (digitAt(pos)) {
                code = number();
            } else if (Character.isJavaIdentifierStart(next)) {
                code = word();
            } else {
                throw new ODataException(30102, String.valueOf(next), Integer.valueOf(tokenStart));
            }
        }
        tokenText = text.substring(start, pos);
        return code;
    }

    private short literal(final short code, final ODataType type, final Object value)
    {
        literalType = type;
        literalValue = value;
        return code;
    }

    private boolean digitAt(final int index)
    {
        return (index < text.length()) && (text.charAt(index) >= '0') && (text.charAt(index) <= '9');
    }

    private int digitsEnd(int index)
    {
        while (digitAt(index)) {
            index++;
        }
        return index;
    }

    private int wordEnd(int index)
    {
        while ((index < text.length()) && Character.isJavaIdentifierPart(text.charAt(index))) {
            index++;
        }
        return index;
    }

    /**
     * Reads a quoted text; pos is at the opening quote. Two quotes inside stand for one.
     */
    private String quoted()
        throws ODataException
    {
        StringBuilder value = new StringBuilder();
        pos++;
        while (true) {
            int close = text.indexOf('\'', pos);
            if (close < 0) {
                throw new ODataException(30100, Integer.valueOf(tokenStart));
            }
            value.append(text, pos, close);
            pos = close + 1;
            if ((pos < text.length()) && (text.charAt(pos) == '\'')) {
                value.append('\'');
                pos++;
            } else {
                return value.toString();
            }
        }
    }

    /**
     * Digits with an optional minus, fraction and exponent, then an optional suffix L, M, D or F in
     * either case. Without a suffix, a number with a fraction or exponent is a Double, any other an
     * Int32, or an Int64 when it is out of Int32 range.
     */
    private short number()
        throws ODataException
    {
        int start = pos;
        boolean integral = true;

        if (text.charAt(pos) == '-') {
            pos++;
        }
        pos = digitsEnd(pos);
        if ((pos < text.length()) && (text.charAt(pos) == '.') && digitAt(pos + 1)) {
            pos = digitsEnd(pos + 1);
            integral = false;
        }
        if ((pos < text.length()) && ((text.charAt(pos) == 'E') || (text.charAt(pos) == 'e'))) {
            int exponent = pos + 1;
            if ((exponent < text.length()) && ((text.charAt(exponent) == '+') || (text.charAt(exponent) == '-'))) {
                exponent++;
            }
            if (!digitAt(exponent)) {
                throw new ODataException(30101, Integer.valueOf(tokenStart));
            }
            pos = digitsEnd(exponent);
            integral = false;
        }
        String number = text.substring(start, pos);
        String suffix = text.substring(pos, wordEnd(pos));
        pos += suffix.length();
        try {
            if (suffix.length() == 0) {
                if (!integral) {
                    return literal(ODataParser.DOUBLE_LITERAL, ODataType.EDM_DOUBLE, Double.valueOf(number));
                }
                long value = Long.parseLong(number);
                if (value == (int) value) {
                    return literal(ODataParser.INT32_LITERAL, ODataType.EDM_INT32, Integer.valueOf((int) value));
                }
                return literal(ODataParser.INT64_LITERAL, ODataType.EDM_INT64, Long.valueOf(value));
            } else if ("L".equalsIgnoreCase(suffix) && integral) {
                return literal(ODataParser.INT64_LITERAL, ODataType.EDM_INT64, Long.valueOf(number));
            } else if ("M".equalsIgnoreCase(suffix)) {
                return literal(ODataParser.DECIMAL_LITERAL, ODataType.EDM_DECIMAL, new BigDecimal(number));
            } else if ("D".equalsIgnoreCase(suffix)) {
                return literal(ODataParser.DOUBLE_LITERAL, ODataType.EDM_DOUBLE, Double.valueOf(number));
            } else if ("F".equalsIgnoreCase(suffix)) {
                return literal(ODataParser.SINGLE_LITERAL, ODataType.EDM_SINGLE, Float.valueOf(number));
            }
        } catch (NumberFormatException e) {
            // Reported below, like an unknown suffix.
        }
        throw new ODataException(30101, Integer.valueOf(tokenStart));
    }

    private short nanInf(final String word)
    {
        double value = Double.POSITIVE_INFINITY;
        if (word.startsWith("NaN")) {
            value = Double.NaN;
        } else if (word.startsWith("-")) {
            value = Double.NEGATIVE_INFINITY;
        }
        if (Character.toUpperCase(word.charAt(word.length() - 1)) == 'F') {
            return literal(ODataParser.SINGLE_LITERAL, ODataType.EDM_SINGLE, Float.valueOf((float) value));
        }
        return literal(ODataParser.DOUBLE_LITERAL, ODataType.EDM_DOUBLE, Double.valueOf(value));
    }

    /**
     * A name is, in this order: a literal prefix directly before a quote, a word literal, a
     * property after a slash, an operator, a method when a parenthesis follows, else a property.
     */
    private short word()
        throws ODataException
    {
        int start = pos;
        pos = wordEnd(pos);
        String word = text.substring(start, pos);

        if ((pos < text.length()) && (text.charAt(pos) == '\'')) {
            if ("X".equals(word) || "binary".equals(word)) {
                return literal(ODataParser.BINARY_LITERAL, ODataType.EDM_BINARY, value(EdmSimpleType.BINARY, quoted()));
            } else if ("datetime".equals(word)) {
                return literal(ODataParser.DATETIME_LITERAL, ODataType.EDM_DATETIME,
                        value(EdmSimpleType.DATETIME, quoted()));
            } else if ("datetimeoffset".equals(word)) {
                return literal(ODataParser.DATETIME_OFFSET_LITERAL, ODataType.EDM_DATETIME_OFFSET,
                        value(EdmSimpleType.DATETIMEOFFSET, quoted()));
            } else if ("time".equals(word)) {
                return literal(ODataParser.TIME_LITERAL, ODataType.EDM_TIME, value(EdmSimpleType.TIME, quoted()));
            } else if ("guid".equals(word)) {
                return literal(ODataParser.GUID_LITERAL, ODataType.EDM_GUID, value(EdmSimpleType.GUID, quoted()));
            }
        }
        if ("true".equals(word) || "false".equals(word)) {
            return literal(ODataParser.BOOLEAN_LITERAL, ODataType.EDM_BOOLEAN, Boolean.valueOf(word));
        }
        if ("null".equals(word)) {
            return literal(ODataParser.NULL_LITERAL, ODataType.EDM_NULL, null);
        }
        if (word.matches(NAN_INF)) {
            return nanInf(word);
        }
        // After a slash only a property may follow, even one that spells a keyword.
        if (token == ODataParser.SLASH) {
            return ODataParser.IDENTIFIER;
        }
        Short code = OPERATORS.get(word);
        if (code != null) {
            return code.shortValue();
        }
        int index = pos;
        while ((index < text.length()) && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
        if ((index < text.length()) && (text.charAt(index) == '(')) {
            code = METHODS.get(word);
            if (code == null) {
                throw new ODataException(30103, word, Integer.valueOf(tokenStart));
            }
            return code.shortValue();
        }
        return ODataParser.IDENTIFIER;
    }

    /**
     * Converts the text of a prefixed literal: hex digit pairs for Binary, xs:duration or hh:mm[:ss]
     * for Time, odata4j's forms for the others.
     */
    private Object value(final EdmSimpleType<?> type, final String value)
        throws ODataException
    {
        try {
            if (type == EdmSimpleType.BINARY) {
                if ((value.length() % 2) != 0) {
                    throw new IllegalArgumentException(value);
                }
                byte[] bytes = new byte[value.length() / 2];
                for (int index = 0; index < bytes.length; index++) {
                    int high = Character.digit(value.charAt(2 * index), 16);
                    int low = Character.digit(value.charAt(2 * index + 1), 16);
                    if ((high < 0) || (low < 0)) {
                        throw new IllegalArgumentException(value);
                    }
                    bytes[index] = (byte) ((high << 4) + low);
                }
                return bytes;
            } else if ((type == EdmSimpleType.TIME) && !value.startsWith("P")) {
                return new LocalTime(value);
            }
            return OSimpleObjects.parse(type, value).getValue();
        } catch (RuntimeException e) {
            throw new ODataException(30101, Integer.valueOf(tokenStart));
        }
    }
}

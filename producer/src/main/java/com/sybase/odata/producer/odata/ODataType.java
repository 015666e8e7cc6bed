package com.sybase.odata.producer.odata;

import java.util.HashMap;

import org.odata4j.edm.EdmSimpleType;

/**
 * Each type has an EDM name and a promotion position. Higher positions win in arithmetic, -1 marks
 * types outside arithmetic, and null sits at 0. Byte, SByte and BooleanByte are 1, Int16 3, Int32
 * 4, Int64 5, Single 7, Double 8 and Decimal 9.
 */
public enum ODataType
{
    EDM_BINARY(EdmSimpleType.BINARY.getFullyQualifiedTypeName(), -1),
    EDM_BOOLEAN(EdmSimpleType.BOOLEAN.getFullyQualifiedTypeName(), -1),
    /**
     * Shares Edm.Byte's name, so it is left out of the name map, and typeFromName on that name
     * always returns EDM_BYTE.
     */
    EDM_BOOLEAN_BYTE(EdmSimpleType.BYTE.getFullyQualifiedTypeName(), 1),
    EDM_BYTE(EdmSimpleType.BYTE.getFullyQualifiedTypeName(), 1),
    EDM_DATETIME(EdmSimpleType.DATETIME.getFullyQualifiedTypeName(), -1),
    EDM_DATETIME_OFFSET(EdmSimpleType.DATETIMEOFFSET.getFullyQualifiedTypeName(), -1),
    EDM_DECIMAL(EdmSimpleType.DECIMAL.getFullyQualifiedTypeName(), 9),
    EDM_DOUBLE(EdmSimpleType.DOUBLE.getFullyQualifiedTypeName(), 8),
    EDM_GUID(EdmSimpleType.GUID.getFullyQualifiedTypeName(), -1),
    EDM_INT16(EdmSimpleType.INT16.getFullyQualifiedTypeName(), 3),
    EDM_INT32(EdmSimpleType.INT32.getFullyQualifiedTypeName(), 4),
    EDM_INT64(EdmSimpleType.INT64.getFullyQualifiedTypeName(), 5),
    /**
     * At position 0, null promotes to any numeric type. For example, Null.promote(Int32) gives
     * Int32.
     */
    EDM_NULL("null", 0),
    EDM_SINGLE(EdmSimpleType.SINGLE.getFullyQualifiedTypeName(), 7),
    EDM_SBYTE(EdmSimpleType.SBYTE.getFullyQualifiedTypeName(), 1),
    EDM_STRING(EdmSimpleType.STRING.getFullyQualifiedTypeName(), -1),
    EDM_TIME(EdmSimpleType.TIME.getFullyQualifiedTypeName(), -1);

    private static final HashMap<String, ODataType> STR_TO_TYPE = new HashMap<String, ODataType>();

    private static final int NOT_PROMOTABLE = -1;

    /*
     * Convert from a string value to the ODataType value.
     */
    public static ODataType typeFromName(final String type) throws ODataException
    {
        // An unknown name, including null, throws 30109.
        final ODataType result = STR_TO_TYPE.get(type);
        if (result == null) {
            throw new ODataException(30109, type);
        } else {
            return result;
        }
    }

    private String name;
    private int promotionPos;
    static {
        // Every constant except EDM_BOOLEAN_BYTE must be registered here. A new constant left out
        // cannot be looked up by name.
        STR_TO_TYPE.put(EDM_BINARY.name, EDM_BINARY);
        STR_TO_TYPE.put(EDM_BOOLEAN.name, EDM_BOOLEAN);
        STR_TO_TYPE.put(EDM_BYTE.name, EDM_BYTE);
        STR_TO_TYPE.put(EDM_DATETIME.name, EDM_DATETIME);
        STR_TO_TYPE.put(EDM_DATETIME_OFFSET.name, EDM_DATETIME_OFFSET);
        STR_TO_TYPE.put(EDM_DECIMAL.name, EDM_DECIMAL);
        STR_TO_TYPE.put(EDM_DOUBLE.name, EDM_DOUBLE);
        STR_TO_TYPE.put(EDM_GUID.name, EDM_GUID);
        STR_TO_TYPE.put(EDM_INT16.name, EDM_INT16);
        STR_TO_TYPE.put(EDM_INT32.name, EDM_INT32);
        STR_TO_TYPE.put(EDM_INT64.name, EDM_INT64);
        STR_TO_TYPE.put(EDM_NULL.name, EDM_NULL);
        STR_TO_TYPE.put(EDM_SINGLE.name, EDM_SINGLE);
        STR_TO_TYPE.put(EDM_SBYTE.name, EDM_SBYTE);
        STR_TO_TYPE.put(EDM_STRING.name, EDM_STRING);
        STR_TO_TYPE.put(EDM_TIME.name, EDM_TIME);
    }

    private ODataType(final String name, final int promotionPos)
    {
        this.name = name;
        this.promotionPos = promotionPos;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /*
     * Use this to determine the resulting type from performing an arithmetic
     * operation on two values. As per the metadata specification:
     * 
     * "Despite having a type identity of Edm.Boolean, true/false values promote
     * to integer types that way true/false values are promoted: 'true' promotes
     * to '1', 'false' promotes to '0'. This promotion is the same as that done
     * in Java.
     */
    public ODataType promote(final ODataType otype)
    {
        ODataType result;

        // If either side is outside arithmetic, the result is this type. For example,
        // String.promote(Int32) gives String, and Int32.promote(String) gives Int32.
        if (promotionPos == NOT_PROMOTABLE || otype.promotionPos == NOT_PROMOTABLE) {
            result = this;
        } else if (promotionPos > otype.promotionPos) {
            result = this;
        } else if (promotionPos < otype.promotionPos) {
            result = otype;
        } else {
            // Both types have equal promotion positions
            // We use to distance form matching pair
            // as the criteria (except result can't be
            // Edm.SByte)
            // Signed will always be further away from
            // the pair
            //
            if (this == EDM_BYTE || this == EDM_BOOLEAN_BYTE) {
                if (otype == EDM_SBYTE) {
                    result = EDM_INT16;
                } else {
                    result = this;
                }
            } else if (this == EDM_SBYTE) {
                if (otype == EDM_BYTE || otype == EDM_BOOLEAN_BYTE) {
                    result = EDM_INT16;
                } else {
                    result = this;
                }
            } else {
                result = this;
            }
        }

        return result;
    }

    /*
     * Use this to check if this type can be compared to 'type'
     */
    public boolean isCompareableTo(final ODataType type)
    {
        // Null compares with anything. Numeric types, including BooleanByte, compare with each
        // other, and Boolean pairs with BooleanByte. Every other type compares only with itself.
        boolean result = true;

        if (this == EDM_NULL || type == EDM_NULL) {
            result = true;
        } else {
            switch (this) {
                // Against anything but Edm.Boolean this case falls through into the numeric cases,
                // so BooleanByte also compares with numbers.
                case EDM_BOOLEAN_BYTE:
                    if (type == EDM_BOOLEAN) {
                        result = true;
                        break;
                    }
                case EDM_BYTE:
                case EDM_DECIMAL:
                case EDM_DOUBLE:
                case EDM_INT16:
                case EDM_INT32:
                case EDM_INT64:
                case EDM_SINGLE:
                case EDM_SBYTE:
                    switch (type) {
                        case EDM_BOOLEAN_BYTE:
                        case EDM_BYTE:
                        case EDM_DECIMAL:
                        case EDM_DOUBLE:
                        case EDM_INT16:
                        case EDM_INT32:
                        case EDM_INT64:
                        case EDM_SINGLE:
                        case EDM_SBYTE:
                        case EDM_NULL:
                            result = true;
                            break;
                        default:
                            result = false;
                    }
                    break;
                case EDM_NULL:
                    result = true;
                    break;
                case EDM_BINARY:
                    result = type == EDM_BINARY;
                    break;
                case EDM_BOOLEAN:
                    result = (type == EDM_BOOLEAN || type == EDM_BOOLEAN_BYTE);
                    break;
                case EDM_DATETIME:
                    result = type == EDM_DATETIME;
                    break;
                case EDM_DATETIME_OFFSET:
                    result = type == EDM_DATETIME_OFFSET;
                    break;
                case EDM_GUID:
                    result = type == EDM_GUID;
                    break;
                case EDM_STRING:
                    result = type == EDM_STRING;
                    break;
                case EDM_TIME:
                    result = type == EDM_TIME;
                    break;
            }
        }

        return result;
    }

    /*
     * Returns true if this type takes part in arithmetic promotion.
     */
    public boolean isArithmeticType()
    {
        // Null counts as arithmetic, since its position is 0, not -1.
        return NOT_PROMOTABLE != promotionPos;
    }

    /*
     * Returns true if this type can be used as a boolean value.
     */
    public boolean isBoolean()
    {
        // Null is accepted where a boolean is expected.
        return (this == EDM_BOOLEAN || this == EDM_BOOLEAN_BYTE || this == EDM_NULL);
    }

    /*
     * Returns true if this type can be used as a date/time value.
     */
    public boolean isDateTimeType()
    {
        // Null is accepted where a date/time is expected.
        return (this == EDM_DATETIME || this == EDM_DATETIME_OFFSET || this == EDM_NULL);
    }
}

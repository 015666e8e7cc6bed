/*
 * Converts types and values between the database side and the OData side. The two type maps pick
 * the counterpart type for each case. Both inbound value methods choose a DBType and pass through
 * toDBValue, which checks the value's Java class and either rebuilds it as that type's class or
 * throws 40007. convertDBValueToOProperty goes the other way, turning the classes read from the
 * database into odata4j classes. One instance is created lazily and holds no state of its own.
 */
package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.odata.ODataType;
import com.sybase.odata.producer.util.UnresolvedException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.odata4j.core.Guid;
import org.odata4j.core.OProperties;
import org.odata4j.core.OProperty;
import org.odata4j.core.UnsignedByte;
import org.odata4j.edm.EdmSimpleType;

/**
 * Converts between database types and values (DBType, DBValue) and OData types and values
 * (ODataType, Edm types, OProperty). A DBValue always holds the Java class JDBCSource binds and
 * reads for its DBType; OData values use the odata4j canonical Java classes.
 * This is a singleton class.
 */
public class TypeConverter {
    /**
     * Text form of a zoned timestamp sent to the database.
     */
    private static final DateTimeFormatter ZONED_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZZ");

    /**
     * Volatile so that a thread passing the unlocked check in getInstance sees a fully constructed
     * instance.
     */
    private static volatile TypeConverter converter = null;

    private TypeConverter() {}

    /**
     * Get an instance of the TypeConverter.
     *
     * @return TypeConverter
     */
    public static TypeConverter getInstance() {
        // The unlocked check spares every later call the lock; the second check inside the lock
        // stops two threads that both saw null from creating two instances.
        if (converter == null) {
            synchronized (TypeConverter.class) {
                if (converter == null) {
                    converter = new TypeConverter();
                }
            }
        }
        return converter;
    }

    /**
     * @return the Edm type a column of the database type is exposed as
     */
    public EdmSimpleType<?> convertDBTypeToEdmType(DBType type) {
        switch (type) {
            case BIT:
            case BOOLEAN:
                return EdmSimpleType.BOOLEAN;
            case TINY_INT:
                return EdmSimpleType.BYTE;
            case SMALL_INT:
                return EdmSimpleType.INT16;
            case INTEGER:
            // An unsigned 16-bit value reaches 65535, beyond Int16, so it is widened; UNSIGNED_INT
            // and UNSIGNED_BIGINT are widened to Int64 and Decimal for the same reason.
            case UNSIGNED_SMALL_INT:
                return EdmSimpleType.INT32;
            case BIGINT:
            case UNSIGNED_INT:
            case ROWID:
                return EdmSimpleType.INT64;
            case NUMERIC:
            case DECIMAL:
            case UNSIGNED_BIGINT:
                return EdmSimpleType.DECIMAL;
            case FLOAT:
                return EdmSimpleType.SINGLE;
            case DOUBLE:
                return EdmSimpleType.DOUBLE;
            case UUID:
                return EdmSimpleType.GUID;
            case BINARY:
            case VARBINARY:
            case LONG_BINARY:
                return EdmSimpleType.BINARY;
            case DATE:
            case DATETIME:
            case TIMESTAMP:
                return EdmSimpleType.DATETIME;
            case TIMESTAMP_ZONE:
                return EdmSimpleType.DATETIMEOFFSET;
            case TIME:
                return EdmSimpleType.TIME;
            // The NULL type lands here too, so a typed null from convertDBValueToOProperty is
            // exposed as a String property.
            default:
                // character, bit string, XML, geometry and NULL
                return EdmSimpleType.STRING;
        }
    }

    /**
     * @return the database type used for values and casts of the OData type
     */
    public DBType convertODataTypeToDBType(ODataType type) {
        switch (type) {
            case EDM_BINARY:
                return DBType.VARBINARY;
            case EDM_BOOLEAN:
                return DBType.BOOLEAN;
            // Both byte flavours share TINY_INT, whose values are held as Short in toDBValue.
            case EDM_BOOLEAN_BYTE:
            case EDM_BYTE:
                return DBType.TINY_INT;
            // Edm.SByte's -128..127 fits in SMALL_INT, so no signed one-byte type is needed.
            case EDM_SBYTE:
            case EDM_INT16:
                return DBType.SMALL_INT;
            case EDM_INT32:
                return DBType.INTEGER;
            case EDM_INT64:
                return DBType.BIGINT;
            case EDM_DECIMAL:
                return DBType.DECIMAL;
            case EDM_SINGLE:
                return DBType.FLOAT;
            case EDM_DOUBLE:
                return DBType.DOUBLE;
            case EDM_STRING:
                return DBType.VARCHAR;
            case EDM_GUID:
                return DBType.UUID;
            case EDM_DATETIME:
                return DBType.DATETIME;
            case EDM_DATETIME_OFFSET:
                return DBType.TIMESTAMP_ZONE;
            case EDM_TIME:
                return DBType.TIME;
            // An OData type with no case maps to NULL, and toDBValue then returns a null value
            // whatever the input, e.g. ("x") gives DBValue(NULL, null).
            default:
                return DBType.NULL;
        }
    }

    /**
     * Converts a $filter literal value (or the database form of one) to a database value.
     *
     * @throws UnresolvedException 40007 if the value does not fit the type
     */
    public DBValue<?> convertODataValueToDBValue(ODataType type, Object value)
        throws UnresolvedException
    {
        return toDBValue(convertODataTypeToDBType(type), value);
    }

    /**
     * Converts a property value to a value of a column of the given type.
     *
     * @throws UnresolvedException 40007 if the value does not fit the type
     */
    public DBValue<?> convertOPropertyToDBValue(DBType type, OProperty<?> property)
        throws UnresolvedException
    {
        return toDBValue(type, property.getValue());
    }

    /**
     * Converts a database value to a property of the column's Edm type.
     */
    public OProperty<?> convertDBValueToOProperty(DBValue<?> dbValue, String name) {
        EdmSimpleType<?> edmType = convertDBTypeToEdmType(dbValue.getType());
        Object value = dbValue.getValue();

        // A null is returned before the switch, so the casts below never see null.
        if (value == null || dbValue.getType() == DBType.NULL) {
            return OProperties.null_(name, edmType);
        }
        switch (dbValue.getType()) {
            case TINY_INT:
                // TINY_INT values are held as Short, so 200 read back becomes UnsignedByte 200.
                value = UnsignedByte.valueOf(((Short) value).intValue());
                break;
            case UUID:
                // UUIDs are held as their text and parsed back into a Guid here.
                value = Guid.fromString((String) value);
                break;
            case TIME:
                // The Time's milliseconds are read in the default time zone, matching how
                // toDBValue builds a Time from a LocalTime on the epoch day.
                value = new LocalTime(((Time) value).getTime());
                break;
            case DATE:
            case DATETIME:
            case TIMESTAMP:
                // java.sql.Date and Timestamp both extend java.util.Date, so one cast covers all
                // three types; any sub-millisecond part of a Timestamp is lost.
                value = new LocalDateTime(((java.util.Date) value).getTime());
                break;
            case TIMESTAMP_ZONE:
                // The zoned value is held as text with a space between date and time; replacing
                // the first space with T lets the ISO parser read it, and withOffsetParsed keeps
                // the text's own offset instead of moving to the default zone.
                value = ISODateTimeFormat.dateTimeParser().withOffsetParsed()
                    .parseDateTime(((String) value).trim().replaceFirst(" ", "T"));
                break;
            default:
                // every other type already holds the canonical Java class
                break;
        }
        return OProperties.simple(name, edmType, value);
    }

    /**
     * Converts a value to the Java class JDBCSource binds for the type.
     */
    private DBValue<?> toDBValue(DBType type, Object value) throws UnresolvedException {
        // Nulls skip the class checks, so a null of any type is accepted.
        if (value == null || type == DBType.NULL) {
            return new DBValue<Object>(type, null);
        }
        try {
            // A case whose class test fails breaks out of the switch and reaches the 40007 at the
            // end.
            switch (type) {
                case BIT:
                case BOOLEAN:
                    if (value instanceof Boolean) {
                        return new DBValue<Boolean>(type, (Boolean) value);
                    }
                    break;
                case TINY_INT:
                case SMALL_INT:
                    if (value instanceof Number) {
                        // shortValueExact rejects a fraction or a value outside the short range,
                        // e.g. 1.5 or 40000, through ArithmeticException.
                        return new DBValue<Short>(type, Short.valueOf(toBigDecimal((Number) value).shortValueExact()));
                    }
                    break;
                case INTEGER:
                case UNSIGNED_SMALL_INT:
                    if (value instanceof Number) {
                        return new DBValue<Integer>(type, Integer.valueOf(toBigDecimal((Number) value).intValueExact()));
                    }
                    break;
                case BIGINT:
                case UNSIGNED_INT:
                case ROWID:
                    if (value instanceof Number) {
                        return new DBValue<Long>(type, Long.valueOf(toBigDecimal((Number) value).longValueExact()));
                    }
                    break;
                case NUMERIC:
                case DECIMAL:
                case UNSIGNED_BIGINT:
                    if (value instanceof Number) {
                        // Kept exactly as toBigDecimal gives it, scale included.
                        return new DBValue<BigDecimal>(type, toBigDecimal((Number) value));
                    }
                    break;
                case FLOAT:
                    if (value instanceof Number) {
                        // No range check: floatValue rounds, and a value beyond the float range
                        // becomes infinite rather than failing.
                        return new DBValue<Float>(type, Float.valueOf(((Number) value).floatValue()));
                    }
                    break;
                case DOUBLE:
                    if (value instanceof Number) {
                        return new DBValue<Double>(type, Double.valueOf(((Number) value).doubleValue()));
                    }
                    break;
                case BINARY:
                case VARBINARY:
                case LONG_BINARY:
                    if (value instanceof byte[]) {
                        return new DBValue<byte[]>(type, (byte[]) value);
                    }
                    break;
                case UUID:
                    if (value instanceof Guid || value instanceof String) {
                        // A Guid is stored by its text form, the same form
                        // convertDBValueToOProperty parses back.
                        return new DBValue<String>(type, value.toString());
                    }
                    break;
                case TIMESTAMP_ZONE:
                    if (value instanceof DateTime) {
                        // ZZ prints the offset with a colon, e.g. 12:30:00.000 at two hours east
                        // ends in "12:30:00.000+02:00"; a String is passed on unchanged for the
                        // database to parse.
                        return new DBValue<String>(type, ZONED_FORMAT.print((DateTime) value));
                    }
                    if (value instanceof String) {
                        return new DBValue<String>(type, (String) value);
                    }
                    break;
                case TIME:
                    if (value instanceof LocalTime) {
                        LocalTime time = (LocalTime) value;
                        // toDateTimeToday puts the time on today in the default zone, then the
                        // date is moved to the epoch day, so the millis hold only the time of day.
                        return new DBValue<Time>(type, new Time(time.toDateTimeToday().withDate(1970, 1, 1).getMillis()));
                    }
                    if (value instanceof java.util.Date) {
                        return new DBValue<Time>(type, new Time(((java.util.Date) value).getTime()));
                    }
                    break;
                case DATE:
                    if (value instanceof LocalDateTime) {
                        return new DBValue<Date>(type,
                            new Date(((LocalDateTime) value).toLocalDate().toDateTimeAtStartOfDay().getMillis()));
                    }
                    if (value instanceof java.util.Date) {
                        return new DBValue<Date>(type, new Date(((java.util.Date) value).getTime()));
                    }
                    break;
                case TIMESTAMP:
                case DATETIME:
                    if (value instanceof LocalDateTime) {
                        // The local date and time are taken in the default zone.
                        return new DBValue<Timestamp>(type, new Timestamp(((LocalDateTime) value).toDateTime().getMillis()));
                    }
                    // Checked before java.util.Date because Timestamp extends it; copying through
                    // getTime would drop the nanoseconds.
                    if (value instanceof Timestamp) {
                        return new DBValue<Timestamp>(type, (Timestamp) value);
                    }
                    if (value instanceof java.util.Date) {
                        return new DBValue<Timestamp>(type, new Timestamp(((java.util.Date) value).getTime()));
                    }
                    break;
                default:
                    // character, bit string, XML and geometry types
                    if (value instanceof String) {
                        // Only a String is accepted for the remaining types; any other class ends
                        // in 40007.
                        return new DBValue<String>(type, (String) value);
                    }
                    break;
            }
        } catch (ArithmeticException e) {
            // a fraction, or a number out of the type's range
        } catch (NumberFormatException e) {
            // NaN or an infinite value
        }
        // Every class mismatch and every failed numeric conversion ends in this one error.
        throw new UnresolvedException(40007);
    }

    /**
     * Exact decimal form of a number.
     */
    private static BigDecimal toBigDecimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof BigInteger) {
            // BigInteger converts exactly, with scale 0.
            return new BigDecimal((BigInteger) number);
        }
        if (number instanceof Double || number instanceof Float) {
            // Going through the text gives the shortest decimal, e.g. 0.1 stays 0.1 instead of the
            // double's binary expansion; the text of NaN or an infinite value makes BigDecimal
            // throw NumberFormatException.
            return new BigDecimal(number.toString());
        }
        // Integer classes such as Byte, Short, Integer and Long are exact through longValue.
        return BigDecimal.valueOf(number.longValue());
    }
}

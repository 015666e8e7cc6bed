package com.sybase.odata.producer.servlets;

import com.sybase.odata.producer.util.Verbosity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * This class formats log messages with a severity prefix and a timestamp.
 */
public class LogFormatter extends Formatter {

    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final String separator = System.getProperty("line.separator");

    /**
     * Formats a log message; request log records are written without prefix and timestamp
     */
    public String format(LogRecord record) { 
        String prefix;
        // Levels are compared by identity. Any level not matched below, including unmapped ones,
        // gets "D. ", for example "W. <timestamp>. text".
        if (record.getLevel() == Verbosity.ERROR.getLevel())
            prefix = "E. ";
        else if (record.getLevel() == Verbosity.INFO.getLevel())
            prefix = "I. ";
        else if (record.getLevel() == Verbosity.REQUEST.getLevel())
            return formatMessage(record) + separator;
        else if (record.getLevel() == Verbosity.WARNING.getLevel())
            prefix = "W. ";
        else
            prefix = "D. ";
        // The timestamp is taken when the record is formatted, not the record's own time.
        return prefix + DATE_FORMAT.format(new Date()) + ". " + formatMessage(record) + separator;
    }
}

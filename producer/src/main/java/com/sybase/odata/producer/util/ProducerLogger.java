package com.sybase.odata.producer.util;

import com.sybase.odata.producer.odata.ODataException;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The program's log. Records go to the one shared logger whose handlers the server registers,
 * and are dropped below the verbosity set.
 */
public final class ProducerLogger {
  /**
   * Held here because java.util.logging keeps loggers only weakly.
   */
  private static final Logger LOGGER = Logger.getLogger(Constants.LOGGER_NAME);

  private static volatile Verbosity verbosity = Verbosity.INFO;

  static {
    LOGGER.setUseParentHandlers(false);
    LOGGER.setLevel(verbosity.getLevel());
  }

  private ProducerLogger() {
  }

  public static Logger getLogger() {
    return LOGGER;
  }

  public static void setVerbosity(Verbosity v) {
    verbosity = v;
    LOGGER.setLevel(v.getLevel());
  }

  public static boolean isLoggable(Verbosity v) {
    return v.getLevel().intValue() >= verbosity.getLevel().intValue();
  }

  /**
   * Writes the text as it is: the record carries no parameters, so it is not formatted again.
   */
  public static void log(Verbosity v, String text) {
    if (isLoggable(v)) {
      LogRecord record = new LogRecord(v.getLevel(), text);
      record.setLoggerName(LOGGER.getName());
      LOGGER.log(record);
    }
  }

  public static void info(int code, Object... args) {
    log(Verbosity.INFO, ProducerMessage.message(code, args));
  }

  public static void warning(int code, Object... args) {
    log(Verbosity.WARNING, ProducerMessage.message(code, args));
  }

  public static void error(int code, Object... args) {
    log(Verbosity.ERROR, ProducerMessage.message(code, args));
  }

  public static void debug(int code, Object... args) {
    log(Verbosity.DEBUG, ProducerMessage.message(code, args));
  }

  public static void error(ConfigException e) {
    log(Verbosity.ERROR, e.getMessage());
  }

  /**
   * The internal message holds the exception dump note of a wrapped throwable.
   */
  public static void error(ODataException e) {
    String internal = e.getInternalMessage();
    log(Verbosity.ERROR, internal.equals(e.getMessage()) ? internal : e.getMessage() + " " + internal);
  }

  public static void debug(ODataException e) {
    log(Verbosity.DEBUG, e.getStatus().getCode() + " " + e.getMessage());
  }

  public static void request(String line) {
    log(Verbosity.REQUEST, line);
  }
}

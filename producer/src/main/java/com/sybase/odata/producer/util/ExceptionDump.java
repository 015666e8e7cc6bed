package com.sybase.odata.producer.util;

import com.sybase.odata.producer.database.DBRuntimeDelegate;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A singleton class, this is responsible for dumping exceptions out to disk.
 */

public class ExceptionDump {
  /**
   * The prefix for each exception file, used to distinguish our exceptions for other logs.
   */
  private static final String DUMP_PREFIX = "ODP";

  /**
   * The suffix for each exception file.
   */
  private static final String DUMP_SUFFIX = ".txt";

  /**
   * The format to use for the date portion of the exception dump text file name.
   */
  private static final String DATE_FORMAT = "yyyyMMdd_HHmmss_SSS";

  // The singleton instance
  private static volatile ExceptionDump instance = null;

  // The date formatter for generating the string used for the datetime of the dump filename
  private static SimpleDateFormat dateFormatter;

  /**
   * Private constructor for singleton pattern
   */
  private ExceptionDump() {
  }

  /**
   * Static accessor for the singleton instance
   * 
   * @return The instance of ExceptionDump which may be used for invoking the methods
   */
  public static ExceptionDump getInstance() {
    // The check is repeated inside the lock so that two threads that both saw null create only one
    // instance. The formatter is created only here, before the instance is published.
    if (instance == null) {
      synchronized (ExceptionDump.class) {
        if (instance == null) {
          dateFormatter = new SimpleDateFormat(DATE_FORMAT);
          instance = new ExceptionDump();

        }
      }
    }
    return instance;
  }

  /**
   * This method will write to disk an exception with date/time information(for canonical ordering) and the OData producer
   * version. The filename format is ODPxy_YYYYMMDD_HHMMSS_mmm.txt
   * 
   * @param e
   *          - the exception we wish to record to disk
   * @return String - a message naming the dump file, or an error message if no dump directory is set
   */
  public synchronized String dumpException(Throwable e) {
    PrintWriter writer = null;
    String ret = null;

    // Create some basic date/time stamp information
    Date tmDate = new Date(System.currentTimeMillis());
    String date = dateFormatter.format(tmDate);

    // Only the name of this file is used. It is re-rooted under the dump directory below.
    File exceptionDumpFile =
      new File(DUMP_PREFIX + Constants.PRODUCT_VERSION + "_" + date + DUMP_SUFFIX);
    // Directory where exception dumps are written
    String execPath = DBRuntimeDelegate.getExceptionDumpDirectory();

    // With no dump directory, nothing is written and message 30122 is returned.
    if (execPath == null) {
      // no dump directory is set, return an error message
      ret = ProducerMessage.message(30122);
    } else {
      try {
        exceptionDumpFile = new File(execPath, exceptionDumpFile.getName());

        // The message is built before the file is opened, so it names the file even when writing
        // then fails.
        ret =
          ProducerMessage.message(30121,
              exceptionDumpFile.getAbsolutePath());

        // PrintWriter(File) signals an unopenable file with FileNotFoundException, an IOException,
        // which is caught below. printStackTrace on a PrintWriter does not throw.
        writer = new PrintWriter(exceptionDumpFile);

        // Let's get our stack trace into our file
        e.printStackTrace(writer);
      } catch (IOException uohOh) {
        // the dump could not be written; the message is returned anyway
      } finally {
        if (writer != null) {
          writer.close();
        }
      }
    }
    return ret;
  }
}

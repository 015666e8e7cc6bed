/*
 * Converts a SQLException into an UnresolvedException by looking up the error code from
 * getErrorCode in a fixed switch. Several error codes share one producer code.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.SQLException;

public class SASQLExceptionInterpreter implements ISQLExceptionInterpreter
{
  /**
   * Volatile, so the double-checked creation in getInstance publishes a fully built interpreter to
   * every thread.
   */
  private static volatile SASQLExceptionInterpreter interpreter = null;

  private SASQLExceptionInterpreter()
  {
    // Nothing to do here...
  }

  public static SASQLExceptionInterpreter getInstance()
  {
    if (interpreter == null)
    {
      synchronized (SASQLExceptionInterpreter.class)
      {
        if (interpreter == null)
        {
          interpreter = new SASQLExceptionInterpreter();
        }
      }
    }
    return interpreter;
  }

  @Override
  public UnresolvedException interpret(SQLException exception)
  {
    // Map SQL Anywhere error codes to producer error codes
    switch (exception.getErrorCode())
    {
    case -1090:
      return new UnresolvedException(40025);
    // Two error codes fall through to one producer code here, and -194 and -198 do the same below.
    case -95:
    case -754:
      return new UnresolvedException(40022);
    case -100:
      return new UnresolvedException(40016);
    case -103:
      return new UnresolvedException(40019);
    case -157:
      return new UnresolvedException(40007);
    case -195:
      return new UnresolvedException(40008);
    case -193:
      return new UnresolvedException(40002);
    case -194:
    case -198:
      return new UnresolvedException(40011);
    case -121:
      return new UnresolvedException(40010);
    case -638:
      return new UnresolvedException(40024);
    case -196:
      return new UnresolvedException(40018);
    // Any unlisted code becomes 40000, and only this case carries the driver's message text.
    default:
      return new UnresolvedException(40000, exception.getMessage());
    }
  }
}

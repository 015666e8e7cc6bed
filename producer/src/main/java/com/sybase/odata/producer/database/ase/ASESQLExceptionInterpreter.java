/*
 * Turns a SQLException raised by ASE into an UnresolvedException that carries a producer error
 * code chosen from the vendor error number. When that number is 0, the SQLState string chooses the
 * code instead. Any case not matched keeps the driver's message with the general code 40000.
 * getInstance lazily creates one shared instance.
 */
package com.sybase.odata.producer.database.ase;

import com.sybase.odata.producer.database.ISQLExceptionInterpreter;
import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.SQLException;

/**
 * ASESQLExceptionInterpreter implements ISQLExceptionInterpreter for ASE.
 */
public class ASESQLExceptionInterpreter implements ISQLExceptionInterpreter {

  /**
   * Singleton instance
   */
  private static volatile ASESQLExceptionInterpreter interpreter = null;

  /**
   * Private constructor with singleton pattern
   */
  private ASESQLExceptionInterpreter() {
  }

  /**
   * Singleton pattern
   *
   * @return instance
   */
  public static ASESQLExceptionInterpreter getInstance() {
    // Double-checked locking on the volatile field, so only one interpreter is created even when
    // first callers race.
    if (interpreter == null) {
      synchronized (ASESQLExceptionInterpreter.class) {
        if (interpreter == null) {
          interpreter = new ASESQLExceptionInterpreter();
        }
      }
    }
    return interpreter;
  }

  @Override
  public UnresolvedException interpret(SQLException exception) {

    UnresolvedException ure = null;

    // Map ASE error codes to producer error codes
    switch (exception.getErrorCode())
    {

    case 9502:
    case 3624:
      ure = new UnresolvedException(40024);
      break;

    case 233:
    case 515:
    case 195:
    case 23000:
      ure = new UnresolvedException(40008);
      break;

    // 546 and 547 share 40011, and 17499 below also maps to it in its own branch.
    case 546:
    case 547:
      ure = new UnresolvedException(40011);
      break;

    case 2601:
      ure = new UnresolvedException(40018);
      break;

    case 121:
    case 10330:
      ure = new UnresolvedException(40010);
      break;

    case 17494:
    case 17565:
    case 17741:
      ure = new UnresolvedException(40002);
      break;

    case 241:
    case 247:
    case 10749:
      ure = new UnresolvedException(40007);
      break;

    case 584:
    case 10369:
      ure = new UnresolvedException(40026);
      break;

    case 17499:
      ure = new UnresolvedException(40011);
      break;

    case 536:
      ure = new UnresolvedException(40025);
      break;

    // A zero error code carries no vendor number, so the SQLState decides, compared without regard
    // to case.
    case 0:
      String sqlState = exception.getSQLState();
      if (("JZ0R1".equalsIgnoreCase(sqlState))) {
        ure = new UnresolvedException(40007);
      } else if ("JZ00L".equalsIgnoreCase(sqlState)
          || "JZ002".equalsIgnoreCase(sqlState)) {
        ure = new UnresolvedException(40019);
      } else {
        // An unknown state keeps the driver message so the underlying cause still reaches the
        // caller.
        ure = new UnresolvedException(40000, exception.getMessage());
      }
      break;

    default:
      ure = new UnresolvedException(40000, exception.getMessage());
      break;
    }

    // Every branch assigns ure, so the result is never null.
    return ure;
  }
}

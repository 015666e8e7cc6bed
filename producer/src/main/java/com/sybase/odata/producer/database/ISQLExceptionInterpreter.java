package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.SQLException;

/**
 * Translates database errors into producer error codes.
 */
public interface ISQLExceptionInterpreter
{
  /**
   * @param e the database error
   * @return the exception for the caller to throw
   */
  public UnresolvedException interpret(SQLException e);
}

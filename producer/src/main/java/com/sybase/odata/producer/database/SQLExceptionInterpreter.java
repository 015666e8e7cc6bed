package com.sybase.odata.producer.database;

import com.sybase.odata.producer.util.UnresolvedException;

import java.sql.SQLException;

/**
 * The interpreter of the loaded database product, as handed out by DBRuntimeDelegate.
 */
public final class SQLExceptionInterpreter implements ISQLExceptionInterpreter
{
  private final ISQLExceptionInterpreter delegate;

  SQLExceptionInterpreter(ISQLExceptionInterpreter delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public UnresolvedException interpret(SQLException e)
  {
    return delegate.interpret(e);
  }
}

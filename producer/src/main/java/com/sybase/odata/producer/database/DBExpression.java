package com.sybase.odata.producer.database;

/**
 * Node of a SQL statement model, rendered by an IDBExpressionVisitor.
 */
public interface DBExpression
{
  /**
   * Calls the visitor's visit method for this node's own type.
   */
  public void accept(IDBExpressionVisitor visitor);
}

package com.sybase.odata.producer.database;

import com.sybase.odata.producer.expression.ExpressionVisitor;

/**
 * Visitor over the statement model as well as over the filter expressions it contains.
 */
public interface IDBExpressionVisitor extends ExpressionVisitor
{
  public void visit(StatementExpression stmtExp);

  public void visit(TableExpression tableExp);

  public void visit(OuterJoinExpression joinExp);

  public void visit(OrderByExpression orderByExp);
}

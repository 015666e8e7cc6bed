package com.sybase.odata.producer.expression;

/**
 * Node of a filter or SQL expression tree. Nodes built from $filter text carry the 1-based
 * position of their token, nodes built by code carry -1.
 */
public abstract class Expression {

  private ExpressionType expressionType;
  private int offset;

  protected Expression(ExpressionType expressionType, int position) {
    this.expressionType = expressionType;
    offset = position;
  }

  public ExpressionType getExpressionType() {
    return expressionType;
  }

  public int getOffset() {
    return offset;
  }

  public abstract void accept(ExpressionVisitor visitor);

}

package com.sybase.odata.producer.expression;

/**
 * An expression in parentheses.
 */
public class ParenExpression extends Expression {

  private Expression innerExpression;

  /**
   * The position is that of the opening parenthesis.
   */
  public ParenExpression(Expression innerExpression, int position) {
    super(ExpressionType.PAREN_EXPRESSION, position);
    this.innerExpression = innerExpression;
  }

  /**
   * Built by code, so the position is -1.
   */
  public ParenExpression(Expression innerExpression) {
    this(innerExpression, -1);
  }

  public Expression getInnerExpression() {
    return innerExpression;
  }

  public void setInnerExpression(Expression innerExpression) {
    this.innerExpression = innerExpression;
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

}

/*
 * Expression node for a prefix operator and its one operand; the operator's text comes from
 * UnaryOperator.toString, and setExpression can swap the operand while the operator and position
 * stay as built.
 */
package com.sybase.odata.producer.expression;

/**
 * Prefix operator applied to one operand.
 */
public class UnaryExpression extends Expression {

  /**
   * toString gives the OData text of the operator.
   */
  public enum UnaryOperator {
    NEGATE("-"),
    NOT("not");

    private String name;

    UnaryOperator(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  private UnaryOperator operator;
  private Expression expression;

  public UnaryExpression(UnaryOperator operator, Expression expression, int position) {
    super(ExpressionType.UNARY_EXPRESSION, position);
    this.operator = operator;
    this.expression = expression;
  }

  /**
   * Built by code, so the position is -1.
   */
  public UnaryExpression(UnaryOperator operator, Expression expression) {
    this(operator, expression, -1);
  }

  public UnaryOperator getOperator() {
    return operator;
  }

  public Expression getExpression() {
    return expression;
  }

  /**
   * Replaces only the operand; the operator and position are kept.
   */
  public void setExpression(Expression expression) {
    this.expression = expression;
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    // Calls visit(UnaryExpression) only, so descending into the operand is up to the visitor.
    visitor.visit(this);
  }

}

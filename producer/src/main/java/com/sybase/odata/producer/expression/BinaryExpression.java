package com.sybase.odata.producer.expression;

/**
 * Operand, operator, operand. The operator and both operands may be replaced when the tree is
 * rewritten.
 */
public class BinaryExpression extends Expression {

  /**
   * The IS operators are only set by code for SQL; toString gives the OData keyword, or the SQL
   * text for those.
   */
  public enum BinaryOperator {
    ADD("add"),
    AND("and"),
    DIVIDE("div"),
    EQUAL("eq"),
    GREATER_EQUAL("ge"),
    GREATER_THAN("gt"),
    IS("is"),
    IS_DISTINCT("is distinct from"),
    IS_NOT("is not"),
    IS_NOT_DISTINCT("is not distinct from"),
    LESS_EQUAL("le"),
    LESS_THAN("lt"),
    MOD("mod"),
    MULTIPLY("mul"),
    NOT_EQUAL("ne"),
    OR("or"),
    SUBTRACT("sub");

    private String name;

    BinaryOperator(String name) {
      this.name = name;
    }

    public String toString() {
      return name;
    }
  }

  private Expression lhs;
  private BinaryOperator operator;
  private Expression rhs;

  public BinaryExpression(Expression lhs, BinaryOperator operator, Expression rhs, int position) {
    super(ExpressionType.BINARY_EXPRESSION, position);
    this.lhs = lhs;
    this.operator = operator;
    this.rhs = rhs;
  }

  /**
   * Built by code, so the position is -1.
   */
  public BinaryExpression(Expression lhs, BinaryOperator operator, Expression rhs) {
    this(lhs, operator, rhs, -1);
  }

  public BinaryOperator getOperator() {
    return operator;
  }

  public void setOperator(BinaryOperator operator) {
    this.operator = operator;
  }

  public Expression getLHS() {
    return lhs;
  }

  public void setLHS(Expression lhs) {
    this.lhs = lhs;
  }

  public Expression getRHS() {
    return rhs;
  }

  public void setRHS(Expression rhs) {
    this.rhs = rhs;
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

}

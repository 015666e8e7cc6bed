package com.sybase.odata.producer.expression;

import com.sybase.odata.producer.database.StatementColumn;

/**
 * A property name from $filter text, bound to its column once resolved, or a column reference
 * built by code.
 */
public class IdentifierExpression extends Expression {

  private String identifier;
  private StatementColumn statementColumn;

  /**
   * The column is set later with setStatementColumn.
   */
  public IdentifierExpression(String identifier, int position) {
    super(ExpressionType.IDENTIFIER_EXPRESSION, position);
    this.identifier = identifier;
    statementColumn = null;
  }

  /**
   * Built by code: it has no property name and a position of -1.
   */
  public IdentifierExpression(StatementColumn statementColumn) {
    super(ExpressionType.IDENTIFIER_EXPRESSION, -1);
    identifier = null;
    this.statementColumn = statementColumn;
  }

  public String getIdentifier() {
    return identifier;
  }

  public StatementColumn getStatementColumn() {
    return statementColumn;
  }

  public void setStatementColumn(StatementColumn statementColumn) {
    this.statementColumn = statementColumn;
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

}

package com.sybase.odata.producer.database;

import com.sybase.odata.producer.expression.Expression;

/**
 * Represents a table in outer join with another table in the database.
 */
public class OuterJoinExpression 
  extends TableExpression implements DBExpression
{
  /**
   * Join condition for outer table.
   */
  private Expression joinCondition;
  
  public OuterJoinExpression(
    String alias, 
    TableMetadata table, 
    Expression joinCondition)
  {
    super(alias, table);
    // The condition is stored as given.
    this.joinCondition = joinCondition;
  }
  
  /**
   * Get join condition for outer table.
   * @return join condition for outer table
   */
  public Expression getOuterJoinCondition()
  {
    return joinCondition;
  }
  
	/**
	 * Accept visitor: DBExpressionVisitor.
	 */
	@Override
	public void accept(IDBExpressionVisitor expressionVisitor)
	{
		// Dispatches with the static type OuterJoinExpression, so the visitor's outer-join
		// overload is chosen.
		expressionVisitor.visit(this);
	}	

}

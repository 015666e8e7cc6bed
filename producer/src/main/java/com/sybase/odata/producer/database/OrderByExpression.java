package com.sybase.odata.producer.database;

/**
 * The OrderByExpression class represents the ORDER BY clause part of SQL statement.
 */

public class OrderByExpression implements DBExpression 
{
  /**
   * Table alias to order by
   */
  private String tAlias = null;
  
  /**
   * Order by column metadata 
   */
  private ColumnMetadata colMetadata = null;
  
  /**
   * True for ascending order and false for descending order.
   */
  private boolean asc;

  /**
   * Initializing the parameters.
   * @param String
   * @param ColumnMetadata
   * @param boolean
   */
  public OrderByExpression(String tAlias, ColumnMetadata colMetadata, boolean asc)
  {
    // Values are stored as given, without null checks.
    this.tAlias = tAlias;
    this.colMetadata = colMetadata;
    this.asc = asc;
  }

  /**
   * Accessor for the tAlias field
   * 
   * @return tAlias
   */
  public String getTableAlias()
  {
    return tAlias;
  }
  
  /**
   * Accessor for the colMetadata field
   * 
   * @return colMetadata
   */
  public ColumnMetadata getColumnMetadata()
  {
    return colMetadata;
  }
  
  /**
   * Accessor for the asc field
   * 
   * @return asc
   */
  public boolean getAscending()
  {
    return asc;
  }
  
  /**
   * ExpressionVisitor callback.
   */
  @Override
  public void accept(IDBExpressionVisitor expressionVisitor)
  {
    // The static type here selects the visitor's OrderByExpression overload.
    expressionVisitor.visit(this);
  }  
}

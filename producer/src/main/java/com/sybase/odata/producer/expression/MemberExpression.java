package com.sybase.odata.producer.expression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A path A/B/C of property names: every name but the last is a navigation property. The position
 * is that of the first name.
 */
public class MemberExpression extends Expression {

  private List<String> properties;

  public MemberExpression(IdentifierExpression first, IdentifierExpression second) {
    super(ExpressionType.MEMBER_EXPRESSION, first.getOffset());
    properties = new ArrayList<String>();
    properties.add(first.getIdentifier());
    properties.add(second.getIdentifier());
  }

  /**
   * Appends the next name to the end of the path.
   */
  public void addProperty(IdentifierExpression next) {
    properties.add(next.getIdentifier());
  }

  public int getNumProperties() {
    return properties.size();
  }

  /**
   * The names in path order.
   */
  public Iterator<String> getProperties() {
    return properties.iterator();
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

}

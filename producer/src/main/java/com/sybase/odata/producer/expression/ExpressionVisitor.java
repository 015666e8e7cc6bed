package com.sybase.odata.producer.expression;

/**
 * Visits each kind of Expression node; accept calls the overload for the node's own class.
 */
public interface ExpressionVisitor {

  void visit(BinaryExpression expression);

  void visit(IdentifierExpression expression);

  void visit(LiteralExpression expression);

  void visit(MemberExpression expression);

  void visit(MethodCallExpression expression);

  void visit(ParenExpression expression);

  void visit(TypeExpression expression);

  void visit(UnaryExpression expression);

}

/*
 * Kinds of Expression node; a node class gives its kind to the Expression constructor, readable by
 * getExpressionType.
 */
package com.sybase.odata.producer.expression;

/**
 * Kind of an Expression node.
 */
public enum ExpressionType {
  BINARY_EXPRESSION,
  IDENTIFIER_EXPRESSION,
  LITERAL_EXPRESSION,
  MEMBER_EXPRESSION,
  METHOD_CALL_EXPRESSION,
  PAREN_EXPRESSION,
  TYPE_EXPRESSION,
  UNARY_EXPRESSION
}

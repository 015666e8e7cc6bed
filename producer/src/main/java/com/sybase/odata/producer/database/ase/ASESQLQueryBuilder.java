/*
 * Turns a filter expression tree into ASE SQL text through the visitor pattern, appending to the
 * inherited sql buffer. Each node renders its children by calling accept(this) in the same order
 * their text appears. Any literal that is not null or boolean is written as "?" and its value is
 * added to the inherited params list, so the order of appends must stay the order of placeholders.
 * IS DISTINCT FROM and IS NOT DISTINCT FROM are expanded into plain comparisons with null checks.
 * OData-style method calls go to helpers that emit ASE functions, and the row-limit and offset
 * hooks emit nothing.
 */
package com.sybase.odata.producer.database.ase;

import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.SQLQueryBuilder;
import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.TypeExpression;

/**
 * ASE SQL builder.
 */

public class ASESQLQueryBuilder extends SQLQueryBuilder {

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.SQLQueryBuilder#visit(com.sybase.odata.producer.expression.LiteralExpression)
   */
  @Override
  public void visit(LiteralExpression expression) {
    DBValue value = expression.getDBValue();
    // A null literal is written inline, so it takes no placeholder and adds nothing to params.
    if (value.isNull()) {
      sql.append("NULL");
    } else if (value.getType() == DBType.BOOLEAN) {
      // Boolean values are written inline as 1 / 0 instead of being bound; ASE has no TRUE / FALSE.
      boolean bool = (Boolean) value.getValue();
      sql.append(bool ? "1" : "0");
    } else {
      // Each placeholder is paired with one params entry appended at the same moment, which keeps
      // positional binding aligned with the SQL text.
      sql.append("?");
      params.add(value);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.SQLQueryBuilder#visit(com.sybase.odata.producer.expression.BinaryExpression)
   */
  @Override
  public void visit(BinaryExpression expression) {
    String operator = null;

    // Every operator string is padded with spaces so that the operand text on either side stays
    // separate.
    BinaryExpression.BinaryOperator binaryOperator = expression.getOperator();
    switch (binaryOperator) {
    case AND:
      operator = " AND ";
      break;
    case OR:
      operator = " OR ";
      break;
    case EQUAL:
      operator = " = ";
      break;
    case NOT_EQUAL:
      operator = " != ";
      break;
    case GREATER_THAN:
      operator = " > ";
      break;
    case GREATER_EQUAL:
      operator = " >= ";
      break;
    case LESS_THAN:
      operator = " < ";
      break;
    case LESS_EQUAL:
      operator = " <= ";
      break;
    case ADD:
      operator = " + ";
      break;
    case SUBTRACT:
      operator = " - ";
      break;
    case MULTIPLY:
      operator = " * ";
      break;
    case DIVIDE:
      operator = " / ";
      break;
    case MOD:
      operator = " % ";
      break;
    case IS:
      operator = " IS ";
      break;
    case IS_NOT:
      operator = " IS NOT ";
      break;
    case IS_DISTINCT:
      operator = " IS DISTINCT FROM ";
      break;
    case IS_NOT_DISTINCT:
      operator = " IS NOT DISTINCT FROM ";
      break;
    default:
      break;
    }
    // The operands are rendered several times: three times each here and twice each in the next
    // branch. Because every visit of a bound literal adds another "?" and another params entry, x
    // IS DISTINCT FROM 5 becomes ( ( x != ? ) OR ( x IS NULL AND ? IS NOT NULL ) OR ( x IS NOT
    // NULL AND ? IS NULL ) ) with params [5, 5, 5].
    if (binaryOperator == BinaryExpression.BinaryOperator.IS_DISTINCT) {
      // Simulate IS DISTINCT FROM
      sql.append("( ( ");
      expression.getLHS().accept(this);
      sql.append(" != ");
      expression.getRHS().accept(this);
      sql.append(" ) OR ( ");
      expression.getLHS().accept(this);
      sql.append(" IS NULL AND ");
      expression.getRHS().accept(this);
      sql.append(" IS NOT NULL ) OR ( ");
      expression.getLHS().accept(this);
      sql.append(" IS NOT NULL AND ");
      expression.getRHS().accept(this);
      sql.append(" IS NULL ) )");
    } else if (binaryOperator == BinaryExpression.BinaryOperator.IS_NOT_DISTINCT) {
      // Simulate IS NOT DISTINCT FROM
      sql.append("( ");
      expression.getLHS().accept(this);
      sql.append(" = ");
      expression.getRHS().accept(this);
      sql.append(" OR ( ");
      expression.getLHS().accept(this);
      sql.append(" IS NULL AND ");
      expression.getRHS().accept(this);
      sql.append(" IS NULL ) )");
    } else {
      // Operators without a special expansion are written as LHS, operator, RHS, with no added
      // parentheses.
      expression.getLHS().accept(this);
      sql.append(operator);
      expression.getRHS().accept(this);
    }
  }

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.SQLQueryBuilder#visit(com.sybase.odata.producer.expression.TypeExpression)
   */
  @Override
  public void visit(TypeExpression expression) {
    // Writes the ASE type name for a DBType. It is reached as the second operand of CAST. Some
    // names differ from the enum constants, for example UUID becomes UNIQUEIDENTIFIER and
    // SMALL_INT becomes SMALLINT, and any type not listed appends nothing.
    switch (expression.getDBType()) {
    case BIGINT:
      sql.append("BIGINT");
      break;
    case BINARY:
      sql.append("BINARY");
      break;
    case BIT:
      sql.append("BIT");
      break;
    case BOOLEAN:
      sql.append("BOOLEAN");
      break;
    case CHAR:
      sql.append("CHAR");
      break;
    case DATE:
      sql.append("DATE");
      break;
    case DATETIME:
      sql.append("DATETIME");
      break;
    case DECIMAL:
      sql.append("DECIMAL");
      break;
    case DOUBLE:
      sql.append("DOUBLE");
      break;
    case FIXCHAR:
      sql.append("FIXCHAR");
      break;
    case FLOAT:
      sql.append("FLOAT");
      break;
    case INTEGER:
      sql.append("INTEGER");
      break;
    case LONG_BINARY:
      sql.append("LONG BINARY");
      break;
    case LONG_NVARCHAR:
      sql.append("LONG NVARCHAR");
      break;
    case LONG_VARCHAR:
      sql.append("LONG VARCHAR");
      break;
    case LONG_VARBIT:
      sql.append("LONG VARBIT");
      break;
    case NCHAR:
      sql.append("NCHAR");
      break;
    case NFIXCHAR:
      sql.append("NFIXCHAR");
      break;
    case NULL:
      sql.append("NULL");
      break;
    case NUMERIC:
      sql.append("NUMERIC");
      break;
    case NVARCHAR:
      sql.append("NVARCHAR");
      break;
    case ROWID:
      sql.append("ROWID");
      break;
    case SMALL_INT:
      sql.append("SMALLINT");
      break;
    case ST_GEOMETRY:
      sql.append("ST_GEOMETRY");
      break;
    case TIME:
      sql.append("TIME");
      break;
    case TIMESTAMP:
      sql.append("TIMESTAMP");
      break;
    case TIMESTAMP_ZONE:
      sql.append("TIMESTAMP WITH TIME ZONE");
      break;
    case TINY_INT:
      sql.append("TINYINT");
      break;
    case UNSIGNED_BIGINT:
      sql.append("UNSIGNED BIGINT");
      break;
    case UNSIGNED_INT:
      sql.append("UNSIGNED INTEGER");
      break;
    case UNSIGNED_SMALL_INT:
      sql.append("UNSIGNED SMALLINT");
      break;
    case UUID:
      sql.append("UNIQUEIDENTIFIER");
      break;
    case VARBINARY:
      sql.append("VARBINARY");
      break;
    case VARBIT:
      sql.append("VARBIT");
      break;
    case VARCHAR:
      sql.append("VARCHAR");
      break;
    case XML:
      sql.append("XML");
      break;
    default:
      break;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.sybase.odata.producer.database.SQLQueryBuilder#visit(com.sybase.odata.producer.expression.MethodCallExpression)
   */
  @Override
  public void visit(MethodCallExpression expression) {
    // Routes each method to its helper. A method not listed here, like ISOF through its helper,
    // adds no SQL text.
    switch (expression.getMethod()) {
    case ENDS_WITH:
      addEndsWithMethodCall(expression);
      break;
    case STARTS_WITH:
      addStartsWithMethodCall(expression);
      break;
    case LENGTH:
      addLengthMethodCall(expression);
      break;
    case INDEX_OF:
      addIndexOfMethodCall(expression);
      break;
    case SUBSTRING:
      addSubstringMethodCall(expression);
      break;
    case SUBSTRING_OF:
      addSubstringOfMethodCall(expression);
      break;
    case TOLOWER:
      addToLowerMethodCall(expression);
      break;
    case TOUPPER:
      addToUpperMethodCall(expression);
      break;
    case TRIM:
      addTrimMethodCall(expression);
      break;
    case CONCAT:
      addConcatMethodCall(expression);
      break;
    case YEAR:
      addYearMethodCall(expression);
      break;
    case MONTH:
      addMonthMethodCall(expression);
      break;
    case DAY:
      addDayMethodCall(expression);
      break;
    case HOUR:
      addHourMethodCall(expression);
      break;
    case MINUTE:
      addMinuteMethodCall(expression);
      break;
    case SECOND:
      addSecondMethodCall(expression);
      break;
    case ROUND:
      addRoundMethodCall(expression);
      break;
    case FLOOR:
      addFloorMethodCall(expression);
      break;
    case CEILING:
      addCeilingMethodCall(expression);
      break;
    case CAST:
      addCastMethodCall(expression);
      break;
    case ISOF:
      addIsofMethodCall(expression);
      break;
    default:
      break;
    }
  }

  /**
   * @see com.sybase.odata.producer.database.SQLQueryBuilder#addRowLimit(int)
   */
  @Override
  protected void addRowLimit(int top) {
    // no row limit is emitted
  }

  /**
   * @see com.sybase.odata.producer.database.SQLQueryBuilder#addOffset(int)
   */
  @Override
  protected void addOffset(int skip) {
    // no offset is emitted
  }

  /*
   * Method call helpers
   */

  protected void addCastMethodCall(MethodCallExpression expression) {
    // Parameter 1 is rendered through accept, so a TypeExpression there is written as the bare
    // type name, for example CAST( ? AS VARCHAR ).
    sql.append("CAST( ");
    expression.getParameter(0).accept(this);
    sql.append(" AS ");
    expression.getParameter(1).accept(this);
    sql.append(" )");
  }

  protected void addCeilingMethodCall(MethodCallExpression expression) {
    sql.append("CEILING( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addConcatMethodCall(MethodCallExpression expression) {
    // + serves as string concatenation. Each operand is wrapped in parentheses so that an operand
    // containing its own operators is evaluated before the join.
    sql.append("( (");
    expression.getParameter(0).accept(this);
    sql.append(" ) + ( ");
    expression.getParameter(1).accept(this);
    sql.append(" ) )");
  }

  protected void addDayMethodCall(MethodCallExpression expression) {
    sql.append("DAY( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addEndsWithMethodCall(MethodCallExpression expression) {
    // Cuts the last LEN(p1) characters from p0, starting at LEN(p0) - LEN(p1) + 1, and tests that
    // p1 is found at position 1 of that tail. With p0 = 'report.txt' (10) and p1 = '.txt' (4), the
    // start is 10 - 4 + 1 = 7, the tail is '.txt', and CHARINDEX returns 1, so the test is true.
    sql.append("( 1 = CHARINDEX(");
    expression.getParameter(1).accept(this);
    sql.append(", SUBSTRING( ");
    expression.getParameter(0).accept(this);
    sql.append(", LEN( ");
    expression.getParameter(0).accept(this);
    sql.append(" ) - LEN( ");
    expression.getParameter(1).accept(this);
    sql.append(" ) + 1, LEN( ");
    expression.getParameter(1).accept(this);
    sql.append(" ) ) ) )");
  }

  protected void addFloorMethodCall(MethodCallExpression expression) {
    sql.append("FLOOR( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addHourMethodCall(MethodCallExpression expression) {
    // Hour, minute and second use DATEPART, while year, month and day use their own functions.
    sql.append("DATEPART( hour, ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addIndexOfMethodCall(MethodCallExpression expression) {
    // CHARINDEX is 1-based and returns 0 when p1 is not found, so subtracting 1 gives a 0-based
    // index, or -1 when there is no match. For example, CHARINDEX('c', 'abc') = 3 gives 2.
    sql.append("CHARINDEX( ");
    expression.getParameter(1).accept(this);
    sql.append(", ");
    expression.getParameter(0).accept(this);
    sql.append(" ) - 1");
  }

  /**
   * Type tests have no SQL form here, so the method leaves the buffer unchanged.
   */
  protected void addIsofMethodCall(MethodCallExpression expression) {
    // emits no SQL
  }

  protected void addLengthMethodCall(MethodCallExpression expression) {
    sql.append("LEN( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addMinuteMethodCall(MethodCallExpression expression) {
    sql.append("DATEPART( minute, ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addMonthMethodCall(MethodCallExpression expression) {
    sql.append("MONTH( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addRoundMethodCall(MethodCallExpression expression) {
    // A scale of 0 rounds to a whole number, with the type of parameter 0 kept.
    sql.append("ROUND( ");
    expression.getParameter(0).accept(this);
    sql.append(", 0 )");
  }

  protected void addSecondMethodCall(MethodCallExpression expression) {
    sql.append("DATEPART( second, ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addStartsWithMethodCall(MethodCallExpression expression) {
    // CHARINDEX reports the first occurrence, so a result of 1 means p1 sits at the very start of
    // p0. Note that p1 is rendered first because it is the string being searched for.
    sql.append("( 1 = CHARINDEX( ");
    expression.getParameter(1).accept(this);
    sql.append(", ");
    expression.getParameter(0).accept(this);
    sql.append(" ) )");
  }

  protected void addSubstringMethodCall(MethodCallExpression expression) {
    // The 0-based start index from the expression is made 1-based by appending + 1.
    sql.append("SUBSTRING( ");
    expression.getParameter(0).accept(this);
    sql.append(", ");
    expression.getParameter(1).accept(this);
    sql.append(" + 1 ");
    // With no explicit length, LEN(p0) is used as the length. Because the start is at least 1,
    // that always reaches the end of the string: substring('hello', 1) becomes SUBSTRING('hello',
    // 1 + 1, LEN('hello')), which gives 'ello'. Parameter 0 is rendered twice here, so a literal
    // string is bound twice.
    if (expression.getNumParameters() == 3) {
      sql.append(", ");
      expression.getParameter(2).accept(this);
    } else {
      sql.append(", LEN( ");
      expression.getParameter(0).accept(this);
      sql.append(" )");
    }
    sql.append(" )");
  }

  /**
   * Parameter 0 is searched for inside parameter 1, and any nonzero position counts as a match.
   */
  protected void addSubstringOfMethodCall(MethodCallExpression expression) {
    sql.append("( 0 <> CHARINDEX( ");
    expression.getParameter(0).accept(this);
    sql.append(", ");
    expression.getParameter(1).accept(this);
    sql.append(" ) )");
  }

  protected void addToLowerMethodCall(MethodCallExpression expression) {
    sql.append("LOWER( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addToUpperMethodCall(MethodCallExpression expression) {
    sql.append("UPPER( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addTrimMethodCall(MethodCallExpression expression) {
    // Trimming both ends takes two nested calls, LTRIM inside RTRIM.
    sql.append("RTRIM( LTRIM( ");
    expression.getParameter(0).accept(this);
    sql.append(" ) )");
  }

  protected void addYearMethodCall(MethodCallExpression expression) {
    sql.append("YEAR( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }
}

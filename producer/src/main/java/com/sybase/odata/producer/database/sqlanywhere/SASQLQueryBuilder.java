/*
 * Turns a filter-expression tree into SQL by walking it as a visitor. Each visit appends text to
 * the inherited sql buffer, and literals are added to params in the same left-to-right order as
 * their ? markers. Method calls go to one add helper per method, which writes a function call and
 * visits its arguments in place, so nested expressions come out inline. Row limits and offsets
 * become TOP and START AT clauses.
 */
package com.sybase.odata.producer.database.sqlanywhere;

import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.database.SQLQueryBuilder;
import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.TypeExpression;

public class SASQLQueryBuilder extends SQLQueryBuilder
{
  @Override
  public void visit(LiteralExpression expression)
  {
    // A null boolean skips the inline branch and is bound as a parameter like any other literal.
    DBValue<?> value = expression.getDBValue();
    // Non-null boolean literals are written inline as 'TRUE' or 'FALSE' instead of
    // being bound to a statement parameter.
    if (value.isNull() == false && value.getType() == DBType.BOOLEAN)
    {
      Boolean dbValue = (Boolean) value.getValue();
      if (dbValue.booleanValue() == true)
      {
        sql.append("TRUE");
      }
      else
      {
        sql.append("FALSE");
      }
    }
    else
    {
      // The value is added to params at the same moment its marker is written, so parameter order
      // follows the order in which literals are visited.
      sql.append("?");
      params.add(value);
    }
  }

  @Override
  public void visit(BinaryExpression expression)
  {
    // first generate left hand side
    expression.getLHS().accept(this);

    // append the operator with surrounding whitespace
    switch (expression.getOperator())
    {
    case ADD:
      sql.append(" + ");
      break;
    case AND:
      sql.append(" AND ");
      break;
    case DIVIDE:
      sql.append(" / ");
      break;
    case EQUAL:
      sql.append(" = ");
      break;
    case GREATER_EQUAL:
      sql.append(" >= ");
      break;
    case GREATER_THAN:
      sql.append(" > ");
      break;
    case IS:
      sql.append(" IS ");
      break;
    case IS_DISTINCT:
      sql.append(" IS DISTINCT FROM ");
      break;
    case IS_NOT:
      sql.append(" IS NOT ");
      break;
    case IS_NOT_DISTINCT:
      sql.append(" IS NOT DISTINCT FROM ");
      break;
    case LESS_EQUAL:
      sql.append(" <= ");
      break;
    case LESS_THAN:
      sql.append(" < ");
      break;
    case MOD:
      sql.append(" % ");
      break;
    case MULTIPLY:
      sql.append(" * ");
      break;
    case NOT_EQUAL:
      sql.append(" != ");
      break;
    case OR:
      sql.append(" OR ");
      break;
    case SUBTRACT:
      sql.append(" - ");
      break;

    // An operator not listed here writes no text between the two operands.
    default:
      break;
    }

    // generate the right hand side
    expression.getRHS().accept(this);
  }

  @Override
  public void visit(TypeExpression expression)
  {
    // Writes the bare type name, for example as a CAST target, with no length or precision. Most
    // names match the enum, but SMALL_INT, UUID and TIMESTAMP_ZONE map to SMALLINT,
    // UNIQUEIDENTIFIER and TIMESTAMP WITH TIME ZONE. An unlisted type writes nothing.
    switch (expression.getDBType())
    {
    case BIT:
      sql.append("BIT");
      break;
    case BIGINT:
      sql.append("BIGINT");
      break;
    case BINARY:
      sql.append("BINARY");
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
    case LONG_VARBIT:
      sql.append("LONG VARBIT");
      break;
    case LONG_VARCHAR:
      sql.append("LONG VARCHAR");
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

  @Override
  public void visit(MethodCallExpression expression)
  {
    // Each listed method goes to its own helper, which writes the whole call. An unlisted method
    // writes nothing at all.
    switch (expression.getMethod())
    {
    case CAST:
      addCastMethodCall(expression);
      break;
    case CEILING:
      addCeilingMethodCall(expression);
      break;
    case CONCAT:
      addConcatMethodCall(expression);
      break;
    case DAY:
      addDayMethodCall(expression);
      break;
    case ENDS_WITH:
      addEndsWithMethodCall(expression);
      break;
    case FLOOR:
      addFloorMethodCall(expression);
      break;
    case HOUR:
      addHourMethodCall(expression);
      break;
    case INDEX_OF:
      addIndexOfMethodCall(expression);
      break;
    case ISOF:
      addIsofMethodCall(expression);
      break;
    case LENGTH:
      addLengthMethodCall(expression);
      break;
    case MINUTE:
      addMinuteMethodCall(expression);
      break;
    case MONTH:
      addMonthMethodCall(expression);
      break;
    case ROUND:
      addRoundMethodCall(expression);
      break;
    case SECOND:
      addSecondMethodCall(expression);
      break;
    case STARTS_WITH:
      addStartsWithMethodCall(expression);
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
    case YEAR:
      addYearMethodCall(expression);
      break;
    default:
      break;
    }
  }

  protected void addCastMethodCall(MethodCallExpression expression)
  {
    // Parameter 0 is the value, and parameter 1 is visited in the AS position, where a
    // TypeExpression writes its type name.
    sql.append("CAST( ");
    expression.getParameter(0).accept(this);
    sql.append(" AS ");
    expression.getParameter(1).accept(this);
    sql.append(" )");
  }

  protected void addCeilingMethodCall(MethodCallExpression expression)
  {
    sql.append("CEIL( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addConcatMethodCall(MethodCallExpression expression)
  {
    // Concatenation uses the + operator, with each operand in its own parentheses so that
    // operators inside them bind first.
    sql.append("( (");
    expression.getParameter(0).accept(this);
    sql.append(" ) + ( ");
    expression.getParameter(1).accept(this);
    sql.append(" ) )");
  }

  protected void addDayMethodCall(MethodCallExpression expression)
  {
    sql.append("DAY( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addEndsWithMethodCall(MethodCallExpression expression)
  {
    // endswith(p0, p1) compares p1 with the tail of p0 starting at LENGTH(p0) - LENGTH(p1) + 1.
    // For 'hello' and 'lo' that is 5 - 2 + 1 = 4, and SUBSTRING from 4 gives 'lo'. Both parameters
    // are visited twice, so a literal argument is bound twice.
    sql.append("( ");
    expression.getParameter(1).accept(this);
    sql.append(" = SUBSTRING( ");
    expression.getParameter(0).accept(this);
    sql.append(", LENGTH( ");
    expression.getParameter(0).accept(this);
    sql.append(" ) - LENGTH( ");
    expression.getParameter(1).accept(this);
    sql.append(" ) + 1 ) )");
  }

  protected void addFloorMethodCall(MethodCallExpression expression)
  {
    sql.append("FLOOR( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addHourMethodCall(MethodCallExpression expression)
  {
    sql.append("HOUR( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addIndexOfMethodCall(MethodCallExpression expression)
  {
    // LOCATE gives a 1-based position, or 0 when there is no match. Subtracting 1 therefore yields
    // a 0-based index, or -1 for no match: 'l' in 'hello' gives 3 - 1 = 2.
    sql.append("LOCATE( ");
    expression.getParameter(0).accept(this);
    sql.append(", ");
    expression.getParameter(1).accept(this);
    sql.append(" ) - 1");
  }

  protected void addIsofMethodCall(MethodCallExpression expression)
  {
    // isof is not translated to SQL; nothing is emitted.
  }

  protected void addLengthMethodCall(MethodCallExpression expression)
  {
    sql.append("LENGTH( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addMinuteMethodCall(MethodCallExpression expression)
  {
    sql.append("MINUTE( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addMonthMethodCall(MethodCallExpression expression)
  {
    sql.append("MONTH( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addRoundMethodCall(MethodCallExpression expression)
  {
    // Always rounds to zero decimal places, and only parameter 0 is visited.
    sql.append("ROUND( ");
    expression.getParameter(0).accept(this);
    sql.append(", 0 )");
  }

  protected void addSecondMethodCall(MethodCallExpression expression)
  {
    sql.append("SECOND( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addStartsWithMethodCall(MethodCallExpression expression)
  {
    // True only when the match begins at position 1, meaning p0, the searched string, starts with
    // p1.
    sql.append("( 1 = LOCATE( ");
    expression.getParameter(0).accept(this);
    sql.append(", ");
    expression.getParameter(1).accept(this);
    sql.append(" ) )");
  }

  protected void addSubstringMethodCall(MethodCallExpression expression)
  {
    // Adding 1 turns the 0-based start into a 1-based one, so substring('hello', 1) becomes
    // SUBSTRING('hello', 1 + 1) and returns 'ello'. The length is passed on unchanged, and only
    // when there are exactly three parameters.
    sql.append("SUBSTRING( ");
    expression.getParameter(0).accept(this);
    sql.append(", ");
    expression.getParameter(1).accept(this);
    sql.append(" + 1 ");
    if (expression.getNumParameters() == 3)
    {
      sql.append(", ");
      expression.getParameter(2).accept(this);
    }
    sql.append(" )");
  }

  protected void addSubstringOfMethodCall(MethodCallExpression expression)
  {
    // substringof(p0, p1) asks whether p0 occurs in p1. True whenever LOCATE finds a match
    // anywhere, since LOCATE returns 0 only on no match.
    sql.append("( 0 <> LOCATE( ");
    // The searched string p1 is visited first, so its bound values come before those of p0 in
    // params.
    expression.getParameter(1).accept(this);
    sql.append(", ");
    expression.getParameter(0).accept(this);
    sql.append(" ) )");
  }

  protected void addToLowerMethodCall(MethodCallExpression expression)
  {
    sql.append("LOWER( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addToUpperMethodCall(MethodCallExpression expression)
  {
    sql.append("UPPER( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addTrimMethodCall(MethodCallExpression expression)
  {
    sql.append("TRIM( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  protected void addYearMethodCall(MethodCallExpression expression)
  {
    sql.append("YEAR( ");
    expression.getParameter(0).accept(this);
    sql.append(" )");
  }

  @Override
  protected void addRowLimit(int rowLimit)
  {
    // A negative limit means no limit and writes TOP ALL, while zero writes TOP 0.
    if (rowLimit < 0)
      sql.append("TOP ALL");
    else
      sql.append("TOP " + rowLimit);
  }

  @Override
  protected void addOffset(int offset)
  {
    // The skip count is 0-based while START AT counts rows from 1, so an offset of 10 writes START
    // AT 11. Zero or a negative offset writes nothing.
    if (offset > 0)
      sql.append("START AT " + (offset + 1) + " ");
  }
}

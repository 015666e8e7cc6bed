package com.sybase.odata.producer.converter;

import com.sybase.odata.producer.database.DBReader;
import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.BinaryExpression.BinaryOperator;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.expression.UnaryExpression;

/**
 * Rewrites a converted $filter into conditions ASE can parse, and adds it to the reader. ASE has
 * no boolean literals and no "IS [NOT] TRUE": boolean literals become BIT values, and
 * "e IS NOT TRUE" becomes a condition that is true where e is false or NULL. For that the NOTs
 * below it are pushed down to the comparisons, which are written with IS NULL checks; other
 * predicates (function calls) are simply negated there, so a NULL argument gives no row.
 *
 * The filter tree is not changed: its nodes may be shared, so the rewritten tree is a new one.
 */
public class ASEFilterConverter {
    private DBReader reader;
    private Expression root;

    public ASEFilterConverter(DBReader reader, Expression root) {
        this.reader = reader;
        this.root = root;
    }

    /**
     * Adds the rewritten filter to the reader as an AND condition.
     */
    public void convert() {
        reader.addAndCondition(new ParenExpression(rewrite(root)));
    }

    /**
     * The expression with BIT literals for boolean literals and without "IS NOT TRUE".
     */
    private Expression rewrite(Expression expr) {
        if (expr instanceof BinaryExpression) {
            BinaryExpression bin = (BinaryExpression) expr;
            if (isNotTrue(bin)) {
                return notValue(bin.getLHS(), true);
            }
            return new BinaryExpression(rewrite(bin.getLHS()), bin.getOperator(), rewrite(bin.getRHS()));
        } else if (expr instanceof UnaryExpression) {
            UnaryExpression un = (UnaryExpression) expr;
            return new UnaryExpression(un.getOperator(), rewrite(un.getExpression()));
        } else if (expr instanceof ParenExpression) {
            return new ParenExpression(rewrite(((ParenExpression) expr).getInnerExpression()));
        } else if (expr instanceof LiteralExpression) {
            DBValue<?> value = ((LiteralExpression) expr).getDBValue();
            if (value.getType() == DBType.BOOLEAN && !value.isNull()) {
                return new LiteralExpression(new DBValue<Boolean>(DBType.BIT, (Boolean) value.getValue()));
            }
        }
        return expr;
    }

    /**
     * A condition true exactly where the predicate is not true (value true) or not false (value
     * false), that is, where it has the other value or is NULL.
     */
    private Expression notValue(Expression expr, boolean value) {
        if (expr instanceof ParenExpression) {
            return notValue(((ParenExpression) expr).getInnerExpression(), value);
        }
        if (expr instanceof UnaryExpression && ((UnaryExpression) expr).getOperator() == UnaryExpression.UnaryOperator.NOT) {
            return notValue(((UnaryExpression) expr).getExpression(), !value);
        }
        if (expr instanceof BinaryExpression) {
            BinaryExpression bin = (BinaryExpression) expr;
            Expression lhs = bin.getLHS();
            Expression rhs = bin.getRHS();
            BinaryOperator op = bin.getOperator();

            if (isNotTrue(bin)) {
                // "e IS NOT TRUE" is never NULL: not true where e is true, not false where it is not
                return value ? rewrite(lhs) : notValue(lhs, true);
            }
            switch (op) {
                case AND:
                case OR:
                    // not true: one side not true for AND, both for OR; not false the other way round
                    BinaryOperator join = ((op == BinaryOperator.AND) == value) ? BinaryOperator.OR : BinaryOperator.AND;
                    return new ParenExpression(new BinaryExpression(notValue(lhs, value), join, notValue(rhs, value)));
                case IS_DISTINCT:
                case IS_NOT_DISTINCT:
                    // never NULL
                    if (value) {
                        op = (op == BinaryOperator.IS_DISTINCT) ? BinaryOperator.IS_NOT_DISTINCT : BinaryOperator.IS_DISTINCT;
                    }
                    return new BinaryExpression(rewrite(lhs), op, rewrite(rhs));
                case EQUAL:
                case NOT_EQUAL:
                case LESS_THAN:
                case LESS_EQUAL:
                case GREATER_THAN:
                case GREATER_EQUAL:
                    Expression compare = new BinaryExpression(rewrite(lhs), value ? negate(op) : op, rewrite(rhs));
                    return new ParenExpression(new BinaryExpression(new BinaryExpression(compare, BinaryOperator.OR, isNull(lhs)),
                        BinaryOperator.OR, isNull(rhs)));
                default:
                    break;
            }
        }
        return value ? new ParenExpression(new UnaryExpression(UnaryExpression.UnaryOperator.NOT, rewrite(expr))) : rewrite(expr);
    }

    private Expression isNull(Expression expr) {
        return new BinaryExpression(rewrite(expr), BinaryOperator.IS, new LiteralExpression(new DBValue<Object>(DBType.NULL, null)));
    }

    private static boolean isNotTrue(BinaryExpression bin) {
        if (bin.getOperator() != BinaryOperator.IS_NOT || !(bin.getRHS() instanceof LiteralExpression)) {
            return false;
        }
        DBValue<?> value = ((LiteralExpression) bin.getRHS()).getDBValue();
        return value.getType() == DBType.BOOLEAN && Boolean.TRUE.equals(value.getValue());
    }

    private static BinaryOperator negate(BinaryOperator op) {
        switch (op) {
            case EQUAL:
                return BinaryOperator.NOT_EQUAL;
            case NOT_EQUAL:
                return BinaryOperator.EQUAL;
            case LESS_THAN:
                return BinaryOperator.GREATER_EQUAL;
            case LESS_EQUAL:
                return BinaryOperator.GREATER_THAN;
            case GREATER_THAN:
                return BinaryOperator.LESS_EQUAL;
            default:
                return BinaryOperator.LESS_THAN;
        }
    }
}

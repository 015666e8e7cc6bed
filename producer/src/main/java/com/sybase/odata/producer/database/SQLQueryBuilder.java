/*
 * Renders a StatementExpression tree into SQL text by walking it as a visitor and appending every
 * fragment to one shared buffer. visit(StatementExpression) fixes the clause order SELECT, FROM,
 * WHERE, ORDER BY, and each clause passes its items back to the matching visit method through
 * accept, so columns, tables, joins and predicates all write into the same buffer. Subclasses
 * supply the row-limit and offset syntax and render types, method calls, binary operators and
 * literals. The builder accumulates, so read getSQLQuery after a single visit, because a second
 * visit appends to the existing text.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.expression.BinaryExpression;
import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;
import com.sybase.odata.producer.expression.LiteralExpression;
import com.sybase.odata.producer.expression.MemberExpression;
import com.sybase.odata.producer.expression.MethodCallExpression;
import com.sybase.odata.producer.expression.ParenExpression;
import com.sybase.odata.producer.expression.TypeExpression;
import com.sybase.odata.producer.expression.UnaryExpression;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This base class is responsible for building a select statement which
 * represents the list of statement expressions passed to it.
 */
public abstract class SQLQueryBuilder implements IDBExpressionVisitor
{
	/**
	 * Output buffer written by every visit and build method; nothing in this class resets it.
	 */
	protected StringBuilder sql;
	protected List<DBValue<?>> params;
	protected DBUtil dbUtil;
	
	protected SQLQueryBuilder() 
	{
		sql = new StringBuilder();
		params = new LinkedList<DBValue<?>>();
		// The naming and terminator helper is fetched once, when the builder is constructed.
		dbUtil = DBRuntimeDelegate.getDBUtilInstance();
	}

	public String getSQLQuery() 
	{
		return sql.toString();
	}

	public Iterator<DBValue<?>> getParameters() 
	{
		return params.iterator();
	}
	
	/**
	 * The Query Visitor. This is the entry point for processing 
	 * the visitor pattern where this function will accept an 
	 * expression list.
	 */
	public void visit(StatementExpression stmtExp)
	{
		// Clauses are joined with single spaces even when a clause emits nothing, so a query
		// without ORDER BY has a space before the terminator. The select, from and order-by
		// iterators of stmtExp are drained here, so rendering the same StatementExpression again
		// finds them empty.
		this.buildSelect(stmtExp);
		sql.append(" ");
		this.buildFrom(stmtExp);
		sql.append(" ");
		this.buildWhere(stmtExp);
		sql.append(" ");
		this.buildOrderBy(stmtExp);
		sql.append(dbUtil.addSQLTerminator());
	}
	
	public void visit(TableExpression tableExp) 
	{
		sql.append(dbUtil.getSQLName(tableExp.getTableMetadata(), tableExp.getTableAlias(), SQLStmtType.SELECT));
		
		// Outer joins follow the table name, each preceded by a space, in the order they were
		// added.
		Iterator<OuterJoinExpression> iter = tableExp.getOuterJoins();

		while (iter.hasNext())
		{
			sql.append(" ");
			OuterJoinExpression joinExp = iter.next();
			joinExp.accept(this);
		}
	}
	
	public void visit(OuterJoinExpression joinExp) 
	{
		sql.append("LEFT OUTER JOIN ");
		sql.append(dbUtil.getSQLName(joinExp.getTableMetadata(), joinExp.getTableAlias(), SQLStmtType.SELECT));
		sql.append(" ON ");
		joinExp.getOuterJoinCondition().accept(this);
		
		// Nested joins are emitted after this join's ON condition, so a chain renders flat: if K
		// is nested in J on table T, the result is "T LEFT OUTER JOIN J ON c1 LEFT OUTER JOIN K ON
		// c2".
		Iterator<OuterJoinExpression> iter = joinExp.getOuterJoins();
		while (iter.hasNext())
		{
			sql.append(" ");
			iter.next().accept(this);
		}
	}
	
	public void visit(OrderByExpression orderByExp) 
	{
		sql.append(dbUtil.getSQLName(orderByExp.getColumnMetadata(), orderByExp.getTableAlias(), SQLStmtType.SELECT));
		
		// Only descending order adds a keyword; ascending relies on the database default.
		if(!orderByExp.getAscending())
			sql.append(" DESC");
	}

	@Override
	public abstract void visit(TypeExpression typeExpression);

	@Override
	public abstract void visit(MethodCallExpression methodCallExpression);

	@Override
	public void visit(MemberExpression memberExpression) 
	{
	}
	
	@Override
	public abstract void visit(BinaryExpression binaryExpression);

	@Override
	public abstract void visit(LiteralExpression literalExpression);

	@Override
	public void visit(ParenExpression parenExpression) 
	{
		sql.append("( ");
		parenExpression.getInnerExpression().accept(this);
		sql.append(" )");
	}

	@Override
	public void visit(IdentifierExpression identifierExpression) 
	{
		 StatementColumn statementColumn = identifierExpression.getStatementColumn();
		
		 sql.append(dbUtil.getSQLName(statementColumn.getColumnMetadata(), statementColumn.getTableAlias(), SQLStmtType.SELECT));
	}

	@Override
	public void visit(UnaryExpression unaryExpression) 
	{
		// Operators other than NOT and NEGATE add no prefix, but the operand is still rendered.
		switch(unaryExpression.getOperator())
		{
	        case NOT :			sql.append("NOT ");
	        					break;
	        case NEGATE :       sql.append("-");
	                            break;
	        default :           break;
		}
		unaryExpression.getExpression().accept(this);
	}
	
	protected void buildSelect(StatementExpression stmtExp)
	{
		int top = stmtExp.getTop();
		int offset = stmtExp.getOffset();
		Iterator<IdentifierExpression> iter = stmtExp.getSelectList();

		boolean firstItem = true;
		if(iter != null) 
		{
			sql.append("SELECT ");
			// addRowLimit is called even when no top is set, and it then receives -1, so every
			// subclass gets this call and has to cope with -1.
			if(top != -1)
				addRowLimit(top);
			else
				addRowLimit(-1);
			sql.append(" ");
			
			// The offset fragment comes after the row limit and before the first column, and it is
			// skipped when offset is -1.
			if(offset != -1)
				addOffset(offset);
			
			while(iter.hasNext()) 
			{
				if(!firstItem) 
				{
					sql.append(", ");
				} 
				else 
				{
					firstItem = false;
				}
				iter.next().accept(this);
			}
		}
	}

	protected void buildFrom(StatementExpression stmtExp)
	{
		Iterator<TableExpression> iter = stmtExp.getFromList();

		boolean firstItem = true;
		if(iter != null) 
		{
			sql.append("FROM ");
			
			while(iter.hasNext()) 
			{
				if(!firstItem) 
				{
					sql.append(", ");
				} 
				else 
				{
					firstItem = false;
				}
				iter.next().accept(this);
			}
		}
	}
	
	protected void buildWhere(StatementExpression stmtExp)
	{
		Expression expression = stmtExp.getWhereExpression();
		
		// A null filter omits the WHERE clause entirely.
		if (expression != null)
		{
			sql.append("WHERE ");
			expression.accept(this);
		}
	}
	
	protected void buildOrderBy(StatementExpression stmtExp)
	{
		Iterator<OrderByExpression> iter = stmtExp.getOrderByList();
		
		boolean firstItem = true;
		if(iter != null) 
		{
			// "ORDER BY " is written together with the first item, so an empty iterator adds
			// nothing.
			while(iter.hasNext()) 
			{
				if(!firstItem) 
				{
					sql.append(", ");
				} 
				else 
				{
					sql.append("ORDER BY ");
					firstItem = false;
				}
				iter.next().accept(this);
			}
		}
	}

	/**
	 * Called from buildSelect after the row limit, and only when the offset is not -1.
	 */
	protected abstract void addOffset(int offset);
	
	protected abstract void addRowLimit(int rowLimit);
}

/*
 * Carries the parts of one SELECT query (row limit, offset, select columns, tables, filter and
 * ordering) and passes itself to a visitor through accept, which for SQLQueryBuilder renders the
 * SQL. The lists are held as iterators, so each can be walked only once.
 */
package com.sybase.odata.producer.database;

import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.expression.IdentifierExpression;

import java.util.Iterator;

public class StatementExpression implements DBExpression 
{
	/**
	 * SQLQueryBuilder treats -1 in top or offset as not set.
	 */
	private int top;
	private int offset;
	/**
	 * A null iterator makes SQLQueryBuilder leave out the SELECT, FROM or ORDER BY clause it would
	 * feed.
	 */
	private Iterator<IdentifierExpression> selectList;
	private Iterator<TableExpression> fromList;
	private Expression whereExp;
	private Iterator<OrderByExpression> orderByList;

	public StatementExpression(int top, int offset,
							   Iterator<IdentifierExpression> selectList,
							   Iterator<TableExpression> fromList,
							   Expression whereExp,
							   Iterator<OrderByExpression> orderByList) 
	{
		this.top = top;
		this.offset = offset;
		this.selectList = selectList;
		this.fromList = fromList;
		this.whereExp = whereExp;
		this.orderByList = orderByList;
	}

	public int getTop()
	{
		return top;
	}
	
	public int getOffset()
	{
		return offset;
	}
	
	public Iterator<IdentifierExpression> getSelectList() 
	{
		return this.selectList;
	}

	public Iterator<TableExpression> getFromList() 
	{
		return this.fromList;
	}

	public Expression getWhereExpression() 
	{
		return this.whereExp;
	}

	public Iterator<OrderByExpression> getOrderByList() 
	{
		return this.orderByList;
	}

	@Override
	public void accept(IDBExpressionVisitor visitor) 
	{
		visitor.visit(this);
	}

}

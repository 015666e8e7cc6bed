/*
 * One table of a FROM clause, holding its alias, its metadata and the outer joins attached to it
 * in insertion order. accept passes it to the visitor, which renders the table and then its joins.
 */
package com.sybase.odata.producer.database;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TableExpression implements DBExpression 
{
	protected String tAlias;
	protected TableMetadata tMetadata;
	protected List<OuterJoinExpression> outerJoins;

	public TableExpression(String tAlias, TableMetadata tMetadata) 
	{
		this.tAlias = tAlias;
		this.tMetadata = tMetadata;
		outerJoins = new LinkedList<OuterJoinExpression>();
	}

	public String getTableAlias()
	{
		return tAlias;
	}
	
	public TableMetadata getTableMetadata()
	{
		return tMetadata;
	}
	
	public Iterator<OuterJoinExpression> getOuterJoins() 
	{
		// Each call returns a new iterator, so the joins can be walked repeatedly.
		return this.outerJoins.iterator();
	}
	
	public void addOuterJoin(OuterJoinExpression joinExpression) 
	{
		this.outerJoins.add(joinExpression);
	}

	@Override
	public void accept(IDBExpressionVisitor visitor) 
	{
		visitor.visit(this);
	}

}

/*
 * Represents a type operand, holding the OData type together with the database type converted once
 * through TypeConverter at construction; it has no source position, so it reports -1.
 */
package com.sybase.odata.producer.expression;

import com.sybase.odata.producer.converter.TypeConverter;
import com.sybase.odata.producer.database.DBType;
import com.sybase.odata.producer.odata.ODataType;

public class TypeExpression extends Expression {
  
  private ODataType odataType;
  private DBType dbType;
  
  public TypeExpression(ODataType odataType) {
    super(ExpressionType.TYPE_EXPRESSION, -1);
    this.odataType = odataType;
    dbType = TypeConverter.getInstance().convertODataTypeToDBType(odataType);
  }
  
  public ODataType getODataType() {
    return odataType;
  }
  
  public DBType getDBType() {
    return dbType;
  }
  
  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }

}

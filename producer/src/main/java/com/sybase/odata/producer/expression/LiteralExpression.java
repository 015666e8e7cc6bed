/*
 * Holds a constant operand of a filter expression as both an OData type and a database value,
 * converted eagerly through the shared TypeConverter. A literal built straight from a DBValue has
 * no OData type and position -1 until setODataType assigns a type and reconverts the stored value.
 */
package com.sybase.odata.producer.expression;

import com.sybase.odata.producer.converter.TypeConverter;
import com.sybase.odata.producer.database.DBValue;
import com.sybase.odata.producer.odata.ODataType;
import com.sybase.odata.producer.util.UnresolvedException;

public class LiteralExpression extends Expression {

  private ODataType odataType;
  private DBValue<?> dbValue;
  
  public <T> LiteralExpression(ODataType odataType, T value, int position)
    throws UnresolvedException
  {
    super(ExpressionType.LITERAL_EXPRESSION, position);
    
    this.odataType = odataType;
    // Conversion happens here, so a value the converter cannot handle makes the constructor throw
    // UnresolvedException.
    dbValue = TypeConverter.getInstance().convertODataValueToDBValue(odataType,value);
  }
  
  public LiteralExpression(DBValue<?> dbValue) {
    super(ExpressionType.LITERAL_EXPRESSION, -1);
    
    odataType = null;
    this.dbValue = dbValue;
  }
  
  public ODataType getODataType() {
    return odataType;
  }
  
  public DBValue<?> getDBValue() {
    return dbValue;
  }
  
  public void setODataType(ODataType odataType)
    throws UnresolvedException
  { 
    this.odataType = odataType;  
    // Reconverts the raw value of the current DBValue under the new type, so dbValue must already
    // be set.
    dbValue = TypeConverter.getInstance().convertODataValueToDBValue(odataType,dbValue.getValue());
  }
  
  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }
  

}

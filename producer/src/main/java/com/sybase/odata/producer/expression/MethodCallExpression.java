/*
 * Models a call to a built-in OData filter function. The ODataMethod enum fixes each function's
 * lowercase name, its expected parameter types and its result, and each instance pairs one method
 * with the argument expressions found at a source position. Functions declared with the
 * two-argument enum constructor have no fixed return type; they report getReturnTypeIsInputType as
 * true, so the result type must be taken from the input. Callers can walk getParameterTypes beside
 * getParameters to check arguments, and setParameters replaces the argument list.
 */
package com.sybase.odata.producer.expression;

import com.sybase.odata.producer.odata.ODataType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MethodCallExpression extends Expression {
  
  /**
   * Single-type descriptors shared by the parameter arrays below.
   */
  private static final ParameterType STRING_PARAM = new ParameterType(ODataType.EDM_STRING);
  private static final ParameterType INT32_PARAM = new ParameterType(ODataType.EDM_INT32);
  
  /**
   * cast and isof accept an expression of any type followed by a string.
   */
  private static final ParameterType[] CAST_PARAMS = {ParameterType.ALL_TYPES,MethodCallExpression.STRING_PARAM};
  /**
   * substring takes a string followed by two Int32 arguments.
   */
  private static final ParameterType[] SUBSTRING_PARAMS = {
    MethodCallExpression.STRING_PARAM,
    MethodCallExpression.INT32_PARAM,
    MethodCallExpression.INT32_PARAM};
  private static final ParameterType[] SINGLE_STRING_PARAM = {MethodCallExpression.STRING_PARAM};
  private static final ParameterType[] TWO_STRING_PARAMS = {
    MethodCallExpression.STRING_PARAM,
    MethodCallExpression.STRING_PARAM};
  /**
   * Each of these entries matches a whole family of types rather than one type; see
   * ParameterType.typeMatches.
   */
  private static final ParameterType[] ARITHMETIC_PARAM_TYPES = {ParameterType.ARITHMETIC_TYPES};
  private static final ParameterType[] DATETIME_PARAM_TYPES = {ParameterType.DATETIME_TYPES};
  
  /**
   * CAST, CEILING, FLOOR and ROUND use the constructor without a return type, so their returnType
   * is null and returnTypeIsInputType is true.
   */
  public enum ODataMethod {
    CAST("cast",CAST_PARAMS),
    CEILING("ceiling",ARITHMETIC_PARAM_TYPES),
    CONCAT("concat",ODataType.EDM_STRING,TWO_STRING_PARAMS),
    DAY("day",ODataType.EDM_INT32,DATETIME_PARAM_TYPES),
    ENDS_WITH("endswith",ODataType.EDM_BOOLEAN,TWO_STRING_PARAMS),
    FLOOR("floor",ARITHMETIC_PARAM_TYPES),
    HOUR("hour",ODataType.EDM_INT32,DATETIME_PARAM_TYPES),
    INDEX_OF("indexof",ODataType.EDM_INT32,TWO_STRING_PARAMS),
    ISOF("isof",ODataType.EDM_BOOLEAN,CAST_PARAMS),
    LENGTH("length",ODataType.EDM_INT32,SINGLE_STRING_PARAM),
    MINUTE("minute",ODataType.EDM_INT32,DATETIME_PARAM_TYPES),
    MONTH("month",ODataType.EDM_INT32,DATETIME_PARAM_TYPES),
    ROUND("round",ARITHMETIC_PARAM_TYPES),
    SECOND("second",ODataType.EDM_INT32,DATETIME_PARAM_TYPES),
    STARTS_WITH("startswith",ODataType.EDM_BOOLEAN,TWO_STRING_PARAMS),
    SUBSTRING("substring",ODataType.EDM_STRING,SUBSTRING_PARAMS),
    SUBSTRING_OF("substringof",ODataType.EDM_BOOLEAN,TWO_STRING_PARAMS),
    TOLOWER("tolower",ODataType.EDM_STRING,SINGLE_STRING_PARAM),
    TOUPPER("toupper",ODataType.EDM_STRING,SINGLE_STRING_PARAM),
    TRIM("trim",ODataType.EDM_STRING,SINGLE_STRING_PARAM),
    YEAR("year",ODataType.EDM_INT32,DATETIME_PARAM_TYPES);
    
    private String name;
    private ODataType returnType;
    private List<ParameterType> paramTypes;
    /**
     * True only when returnType is null and the result type follows the argument.
     */
    private boolean returnTypeIsInputType;
    
    ODataMethod(String name, ODataType returnType, ParameterType[] types) {
      this(name,returnType,false,types);
    }
    
    ODataMethod(String name, ParameterType[] types) {
      this(name,null,true,types);
    }
    
    ODataMethod(String name, ODataType returnType, boolean returnTypeIsInputType, ParameterType[] types) {
      this.name = name;
      this.returnType = returnType;
      this.returnTypeIsInputType = returnTypeIsInputType;
      // A null or empty array gives an immutable empty list, so paramTypes is never null.
      if ((types == null) || (types.length == 0)) {
        paramTypes = Collections.emptyList();
      }
      else {
        // Arrays.asList wraps the static array without copying, giving a fixed-size list that
        // shares the array with every constant built from it.
        paramTypes = Arrays.asList(types);
      }
    } 
    
    public String toString() {
      return name;
    }
  }
  
  private ODataMethod method;
  private List<Expression> params;
  
  public MethodCallExpression(ODataMethod method, int position, Expression... expressions) {
    super(ExpressionType.METHOD_CALL_EXPRESSION, position);
    this.method = method;    
    
    // Same normalisation as in the enum: no arguments give an immutable empty list, otherwise the
    // varargs array is wrapped as a fixed-size list.
    if ((expressions == null) || (expressions.length <= 0)) {
      params = Collections.emptyList();
    }
    else {
      params = Arrays.asList(expressions);
    }
  }
  
  public ODataMethod getMethod() {
    return method;
  }
  
  public boolean getReturnTypeIsInputType() {
    return method.returnTypeIsInputType;
  }
  
  /**
   * Null for cast, ceiling, floor and round; check getReturnTypeIsInputType first.
   */
  public ODataType getReturnType() {
    return method.returnType;
  }
  
  public int getNumParameters() {
    return params.size();
  }
  
  public Iterator<ParameterType> getParameterTypes() {
    return method.paramTypes.iterator();
  }
  
  public Iterator<Expression> getParameters() {
    return params.iterator();
  }
  
  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to getNumParameters() - 1.
   */
  public Expression getParameter(int index) {
    return params.get(index);
  }
  
  /**
   * Stores the given list as is, with no copy or null check; getNumParameters, getParameter and
   * getParameters then read the new list.
   */
  public void setParameters(List<Expression> params) {
    this.params = params;
  }
  
  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visit(this);
  }
  

}

/*
 * Describes which argument types a built-in function accepts: either one exact OData type or a
 * whole family (any type, arithmetic, date-time). typeMatches decides whether an argument type is
 * accepted, and getODataType supplies one representative type when the descriptor stands for a
 * family.
 */
package com.sybase.odata.producer.expression;

import com.sybase.odata.producer.odata.ODataType;

public class ParameterType {
  
  private enum ParamType {
    ALL_TYPES,
    SINGLE_TYPE,
    DATETIME_TYPES,
    ARITHMETIC_TYPES
  };
  
  /**
   * Family descriptors are shared constants made by the private constructor; single-type
   * descriptors come from the package-private ODataType constructor.
   */
  static final ParameterType ALL_TYPES = new ParameterType(ParamType.ALL_TYPES);
  static final ParameterType ARITHMETIC_TYPES = new ParameterType(ParamType.ARITHMETIC_TYPES);
  static final ParameterType DATETIME_TYPES = new ParameterType(ParamType.DATETIME_TYPES);
  
  private ParamType pType;
  private ODataType oType;
  
  ParameterType(ODataType oType) {
    pType = ParamType.SINGLE_TYPE;
    this.oType = oType;
  }
  
  private ParameterType(ParamType pType) {
    this.pType = pType;
    this.oType = null;
  }
  
  public ODataType getODataType() {
    ODataType oType = this.oType;
    
    // Only family descriptors have a null oType; they map to a representative type: any type to
    // EDM_NULL, arithmetic to Int32, date-time to DateTime.
    if (oType == null) {
      switch (pType) {
      case ALL_TYPES:
      case SINGLE_TYPE:
        oType = ODataType.EDM_NULL;
        break;
        
      case ARITHMETIC_TYPES:
        oType = ODataType.EDM_INT32;
        break;
        
      case DATETIME_TYPES:
        oType = ODataType.EDM_DATETIME;
        break;
        
      default:
        break;
      }
    }
    
    return oType;
  }
  
  public boolean typeMatches(ODataType type) {
    boolean matches = false;
    
    switch (pType) {
    case ALL_TYPES:
      matches = true;
      break;
      
    case SINGLE_TYPE:
      // An exact type or a null literal matches; an arithmetic parameter also accepts any argument
      // type whose promotion with the parameter type yields the parameter type itself.
      if ((oType == type) || (ODataType.EDM_NULL == type)) {
        matches = true;
      }
      else if (oType.isArithmeticType() && (type.promote(oType) == oType)) {
        matches = true;
      }
      break;
      
    case ARITHMETIC_TYPES:
      matches = type.isArithmeticType();
      break;
      
    case DATETIME_TYPES:
      matches = type.isDateTimeType();
      break;
      
    default:
      break;
    }
    
    return matches;
  }
  
}

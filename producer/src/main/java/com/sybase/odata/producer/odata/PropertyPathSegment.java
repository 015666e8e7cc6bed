/*
 * A resource path segment of type PROPERTY that holds the addressed EdmProperty and hands itself
 * to a visitor.
 */
package com.sybase.odata.producer.odata;

import org.odata4j.edm.EdmProperty;

/*
 * A path component that addresses a property of an entity
 */
public class PropertyPathSegment extends ResourcePathSegment
{
    private EdmProperty property = null;
    
    public PropertyPathSegment(final EdmProperty prop)
    {
        super(PathSegmentType.PROPERTY);
        property = prop;
    }
    
    public EdmProperty getProperty ()
    {
        return property;
    }
    
    @Override
    public void accept(IVisitor visitor) throws ODataException
    {
        // Because this has static type PropertyPathSegment, overload resolution selects IVisitor's
        // most specific visit method for this segment type.
        visitor.visit(this);
    }
}

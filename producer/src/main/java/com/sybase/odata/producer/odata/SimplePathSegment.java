package com.sybase.odata.producer.odata;

/*
 * A path component for $metadata, $batch, $count, $value or $links; the type tells which
 */
public class SimplePathSegment extends ResourcePathSegment
{
    public SimplePathSegment(final PathSegmentType type)
    {
        super(type);
    }

    @Override
    public void accept(IVisitor visitor) throws ODataException
    {
        visitor.visit(this);
    }
}

package com.sybase.odata.producer.odata;

/*
 * This is the set of "resource path" types we can produce. The 'Path' types define a resource path used
 * to identify the resource a request is targeted at. These are defined in the chapter
 * "Selecting Data by Addressing" in the "URI Conventions" document.
 * The data returned by the resource is broken down by the "System Query Options."
 */
public enum PathSegmentType
{
    METADATA,       // Return the CSDL
    ENTITY_SET,     // Return a entity set (feed)
    ENTITY,         // Return a single row
    /**
     * Kept apart from ENTITY because the addressed target may hold no row.
     */
    ENTITY_0_1,     // Return at most 1 row
    LINKS,          // Return the navigational links to a set
    COUNT,          // Return the row count of a set
    VALUE,
    BATCH,          // Return a Batch response
    /**
     * PropertyPathSegment always uses this kind.
     */
    PROPERTY        // Return a property of an entity
}

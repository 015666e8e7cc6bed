package com.sybase.odata.producer.odata;

/**
 * This is the top-level object for a route and is extended by the
 * different segment types that can appear within a URI.
 */
public abstract class ResourcePathSegment {

    // ---------------------------------------------------------------------
    // Instance data members.
    // ---------------------------------------------------------------------
    protected PathSegmentType type;


    // ---------------------------------------------------------------------
    // Constructors.
    // ---------------------------------------------------------------------

    /**
     * Construct a ResourcePathSegment for analyzing a request.
     *
     * @param type
     *          the type of the ResourcePathSegment
     */
    protected ResourcePathSegment(PathSegmentType type) {

        // Subclasses fix the segment kind here. buildResourcePath chooses it from the preceding
        // segment, so one entity type can arrive as ENTITY, ENTITY_SET or ENTITY_0_1.
        this.type = type;

    } // ResourcePathSegment


    // ---------------------------------------------------------------------
    // Methods.
    // ---------------------------------------------------------------------

    /**
     * Get the type of this object.
     *
     * @return type for path segment
     */
    public PathSegmentType getType() {
        // Entity sets and single entities both reach visit(EntityPathSegment), so this value is
        // what separates them.
        return type;
    } // getType


    /**
     * The accept method for the route segment.
     *
     * @param visitor
     *          implementation of IVisitor interface
     */
    public abstract void accept(IVisitor visitor) throws ODataException;


    /**
     * Visitor interface that allows operations to be performed on
     * all of the different types of path segments within a URI.
     */
    public static interface IVisitor {

        /**
         * Visit a common path segment.
         *
         * @param commonPS
         *          the ResourcePathSegment for an OData predefined
         *          path segment
         */
        public void visit(SimplePathSegment commonPS) throws ODataException;


        /**
         * Visit an entity-containing path segment.
         *
         * @param entityPS
         *          the ResourcePathSegment for an EntitySet or EntityType
         */
        public void visit(EntityPathSegment entityPS) throws ODataException;


        /**
         * Visit an property associated with the path segment.
         *
         * @param propPS
         *          the ResourcePathSegment for the property
         *          associated with the resource path
         */
        public void visit(PropertyPathSegment propPS) throws ODataException;


    } // IVisitor

} // ResourcePathSegment

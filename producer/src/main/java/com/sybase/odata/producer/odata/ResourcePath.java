/*
 * Turns the URI path segments of an OData request into an ordered list of typed resource segments,
 * checking each against the service metadata as it goes. buildResourcePath walks the segments
 * once, carrying the type of the previous segment and the entity type it reached, and accepts a
 * new segment only if it may follow that pair, so the order of segments in the URI decides what is
 * legal. An entity set opens the path, navigation and scalar properties step on from a single
 * entity, and the $-prefixed names end or redirect the path. Callers then read the finished route
 * by index, through a full iterator, or through a prefix iterator.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.HttpStatus;
import com.sybase.odata.producer.util.ODataPathSegment;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.odata4j.edm.EdmAssociationEnd;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntitySet;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmMultiplicity;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;
import org.odata4j.exceptions.NotFoundException;

/**
 * Encapsulates all of the information on the resource path
 * during a request.
 */
public class ResourcePath {

    // ---------------------------------------------------------------------
    // Instance data members
    // ---------------------------------------------------------------------
    private List<ResourcePathSegment> resourcePath;
    /**
     * Captured once at construction; nothing in this class changes the list afterwards, so it
     * stays equal to resourcePath.size().
     */
    private int size;


    // ---------------------------------------------------------------------
    // Constructors.
    // ---------------------------------------------------------------------

    private ResourcePath(List<ResourcePathSegment> resourcePath) {
        // The constructor is private, so instances come only from buildResourcePath, after every
        // segment has passed its checks.
        this.resourcePath = resourcePath;
        this.size = resourcePath.size();
    }


    // ---------------------------------------------------------------------
    // Methods.
    // ---------------------------------------------------------------------

    public Iterator<ResourcePathSegment> iterator() {
        return resourcePath.iterator();
    }

    public int getSize() {
        return this.size;
    }

    /**
     * The list is a LinkedList, so access by index walks the nodes; n must be between 0 and
     * getSize()-1, otherwise the list throws IndexOutOfBoundsException.
     */
    public ResourcePathSegment get(int n) {
        return resourcePath.get(n);
    }

    /**
     * Yields only the first n segments; for "Customers(CustID=521)/Orders", iterator(1) returns
     * just the Customers entity segment. n must be between 0 and getSize().
     */
    public Iterator<ResourcePathSegment> iterator(int n) {
        return resourcePath.subList(0, n).iterator();
    }


    /**
     * Construct resource path from an iterator of path segments.
     *
     * @param oDataMetadata
     *          the metadata of this OData service
     * @param pathSegmentIterator
     *          an iterator of path segments
     * @param odataServiceName
     *          name of this OData service
     *
     * @return a ResourcePath object, which has the breakdown of the resource
     * @throws ODataException if there are any errors in the request
     */
    public static ResourcePath buildResourcePath(ODataMetadata oDataMetadata,
                                 Iterator<ODataPathSegment> pathSegmentIterator,
                                 String odataServiceName)
                                 throws ODataException {

        // Entity sets are looked up in this metadata, while oDataMetadata itself is passed on to
        // the entity segment builder.
        EdmDataServices metaData = oDataMetadata.getMetadata();

        // The prefix and its length let the first segment be qualified by the service name: with a
        // service named "Sales", the prefix is "Sales." of length 6, so "Sales.Customers" is cut
        // by substring(6) to "Customers".
        int odataServiceNameLength = odataServiceName.length();
        String entitytypePrefix = odataServiceName + ".";
        odataServiceNameLength += 1;  // skip the period after the service name

        /**
         * Construct a list of entity objects that will be used extensively
         * for processing the request.
         *
         * For example the route for the following resource path:
         *     "Customers(CustID=521)/Orders"
         * will have two ResourcePathSegment objects.
         *     EntityPathSegment(ENTITY)
         *     EntityPathSegment(ENTITY_SET)
         */
        List<ResourcePathSegment> route =
                new LinkedList<ResourcePathSegment>();

        // Build the route.
        PathSegmentType prevType = null;
        // Stays null until the first non-$ segment resolves an entity set; the main branch below
        // tests it to tell the opening segment from later ones.
        EdmEntityType prevEType = null;

        String name;
        while (pathSegmentIterator.hasNext()) {
            ODataPathSegment pathSegment = pathSegmentIterator.next();
            name = pathSegment.getIdentifier();

            /**
             * Recognize special paths specific to OData:
             *    $metadata
             *    $batch
             *    $count
             *    $value
             *    $links
             */
            if ("$metadata".equals(name)) {
                // A $ segment may not carry a key predicate such as "$metadata(1)"; the same check
                // opens each of the $ branches.
                if (pathSegment.getKeyPredicateMap() != null) {
                    throw new ODataException(30018,
                            new Object[] {"$metadata"});
                }

                // $metadata must be the whole path: nothing may follow it, and a non-null prevType
                // means some segment came before it.
                if (pathSegmentIterator.hasNext()) {
                    throw new ODataException(30026,
                            new Object[] {"$metadata"});
                }
                if (prevType != null) {
                    throw new ODataException(30037,
                            new Object[] {"$metadata"});
                }
                route.add(new SimplePathSegment(prevType =
                        PathSegmentType.METADATA));
            } else if ("$batch".equals(name)) {
                if (pathSegment.getKeyPredicateMap() != null) {
                    throw new ODataException(30018,
                            new Object[] {"$batch"});
                }

                // Like $metadata, $batch must be the only segment in the path.
                if (pathSegmentIterator.hasNext()) {
                    throw new ODataException(30026,
                            new Object[] {"$batch"});
                }
                if (prevType != null) {
                    throw new ODataException(30037,
                            new Object[] {"$batch"});
                }
                route.add(new SimplePathSegment(prevType =
                        PathSegmentType.BATCH));

            } else if ("$count".equals(name)) {
                if (pathSegment.getKeyPredicateMap() != null) {
                    throw new ODataException(30018,
                            new Object[] {"$count"});
                }

                if (pathSegmentIterator.hasNext()) {
                    throw new ODataException(30026,
                            new Object[] {"$count"});
                }
                // $count is accepted only as the last segment directly after an entity set, as in
                // "Customers/$count"; after a single entity or at the start it fails.
                if (prevType != PathSegmentType.ENTITY_SET) {
                    throw new ODataException(30029,
                            new Object[] {});
                }
                route.add(new SimplePathSegment(prevType =
                        PathSegmentType.COUNT));
            } else if ("$value".equals(name)) {
                if (pathSegment.getKeyPredicateMap() != null) {
                    throw new ODataException(30018,
                            new Object[] {"$value"});
                }

                if (pathSegmentIterator.hasNext()) {
                    throw new ODataException(30026,
                            new Object[] {"$value"});
                }
                // $value is accepted only as the last segment directly after a scalar property, as
                // in "Customers(CustID=521)/Name/$value".
                if (prevType != PathSegmentType.PROPERTY) {
                    throw new ODataException(30031,
                            new Object[] {});
                }
                route.add(new SimplePathSegment(prevType =
                        PathSegmentType.VALUE));
            } else if ("$links".equals(name)) {
                // The $links segment must follow a single entity
                // and must be followed by a navigation property.
                if (pathSegment.getKeyPredicateMap() != null) {
                    throw new ODataException(30018,
                            new Object[] {"$links"});
                }

                // $links must follow a single entity, whether reached by key, by a ONE end or by a
                // ZERO_TO_ONE end, and something must come after it; that next segment is handled
                // by the navigation branch with prevType set to LINKS.
                if (prevType != PathSegmentType.ENTITY
                        && prevType != PathSegmentType.ENTITY_0_1) {
                    throw new ODataException(30032,
                            new Object[] {});
                }
                if (pathSegmentIterator.hasNext() == false) {
                    throw new ODataException(30058,
                            new Object[] {});
                }
                route.add(new SimplePathSegment(prevType =
                        PathSegmentType.LINKS));
            } else {
                // A null prevEType means this is the first resource segment, so the name must
                // resolve to an entity set.
                if (prevEType == null) {
                    // covers the case where name includes
                    // the service name followed by a period
                    if (name.startsWith(entitytypePrefix) &&
                        name.length() > odataServiceNameLength) {
                        name = name.substring(odataServiceNameLength);
                    }

                    // First segment must be an entity set name.
                    EdmEntitySet eSet;
                    try {
                        // An unknown entity set name surfaces as NotFoundException and is turned
                        // into a 404 response.
                        eSet = metaData.getEdmEntitySet(name);
                    } catch (NotFoundException e) {
                        throw new ODataException(HttpStatus.NOT_FOUND,
                                30028, new Object[] {name});
                    }
                    prevEType = eSet.getType();
                    Map<String, String> keyVals =
                            pathSegment.getKeyPredicateMap();
                    // A key predicate makes the segment a single entity: "Customers(CustID=521)"
                    // gives ENTITY, while "Customers" gives ENTITY_SET.
                    if (keyVals != null) {
                        prevType = PathSegmentType.ENTITY;
                    }
                    else {
                        prevType = PathSegmentType.ENTITY_SET;
                    }

                    // Save response path segment for Entity access.
                    ResourcePathSegment rps =
                            EntityPathSegment.buildEntityPathSegment(
                                                       oDataMetadata,
                                                       prevType,
                                                       prevEType,
                                                       keyVals,
                                                       pathSegment.hasParen(),
                                                       null);
                    route.add(rps);

                }
                else if (prevType == PathSegmentType.ENTITY
                        || prevType == PathSegmentType.ENTITY_0_1
                        || prevType == PathSegmentType.LINKS) {
                    // After a single entity or $links, the name is first tried as a navigation
                    // property; only when that fails, and the previous segment is not $links, is
                    // it tried as a scalar property.
                    EdmNavigationProperty navProperty =
                            prevEType.findDeclaredNavigationProperty(name);
                    if (navProperty == null) {
                        if (prevType == PathSegmentType.LINKS) {
                            throw new ODataException(
                                    30034, new Object[] {});
                        } else {
                            // If fails to find a Navigation Property, next try
                            // to find a Property name.
                            EdmProperty property =
                                    prevEType.findDeclaredProperty(name);
                            if (property == null) {
                                throw new ODataException(
                                        30035, new Object[] {name});
                            }
                            // A scalar property segment may carry neither parentheses nor a key
                            // predicate.
                            if (pathSegment.hasParen()) {
                                throw new ODataException(
                                        30060, new Object[] {});
                            }
                            if (pathSegment.getKeyPredicateMap() != null) {
                                throw new ODataException(
                                        30061, new Object[] {});
                            }
                            // After PROPERTY only $value can follow; any other name falls through
                            // to the final 30033 error.
                            prevType = PathSegmentType.PROPERTY;

                            // Save response path segment for property name.
                            ResourcePathSegment rps =
                                    new PropertyPathSegment(property);
                            route.add(rps);
                        }
                    }
                    else {
                        // After $links exactly one navigation property is allowed, and it must be
                        // the last segment.
                        if (prevType == PathSegmentType.LINKS
                                && pathSegmentIterator.hasNext()) {
                            throw new ODataException(
                                    30036, new Object[] {});
                        }
                        EdmAssociationEnd associationEnd =
                                navProperty.getToRole();
                        Map<String, String> keyVals =
                                pathSegment.getKeyPredicateMap();

                        prevEType = associationEnd.getType();
                        // The target end's multiplicity sets the segment type: a MANY end acts
                        // like an entity set, so "Customers(CustID=521)/Orders" gives ENTITY_SET
                        // and "Customers(CustID=521)/Orders(5)" gives ENTITY.
                        if (EdmMultiplicity.MANY ==
                                associationEnd.getMultiplicity()) {
                            if (keyVals == null) {
                                prevType = PathSegmentType.ENTITY_SET;
                            } else {
                                prevType = PathSegmentType.ENTITY;
                            }
                        } else {
                            // A single-valued end already names one entity, so parentheses and key
                            // predicates are rejected on it.
                            if (pathSegment.hasParen()) {
                                throw new ODataException(
                                        30038, new Object[] {});
                            }
                            if (keyVals != null) {
                                throw new ODataException(
                                        30027, new Object[] {});
                            } else {
                                // A ONE end yields ENTITY and a ZERO_TO_ONE end yields ENTITY_0_1;
                                // both may be navigated further or followed by $links, but neither
                                // accepts $count.
                                if (EdmMultiplicity.ONE ==
                                        associationEnd.getMultiplicity()) {
                                    prevType = PathSegmentType.ENTITY;
                                } else { // associationEnd == Multiplicity.ZERO_TO_ONE
                                    prevType = PathSegmentType.ENTITY_0_1;
                                }
                            }
                        }
                        // Save response path segment for Navigation Property access.
                        ResourcePathSegment rps =
                                EntityPathSegment.buildEntityPathSegment(
                                                    oDataMetadata,
                                                    prevType,
                                                    prevEType,
                                                    keyVals,
                                                    pathSegment.hasParen(),
                                                    navProperty);
                        route.add(rps);
                    }
                }
                else {
                    // Reached when the previous segment is an entity set or a scalar property,
                    // since navigation needs a single entity; "Customers/Orders" fails here.
                    throw new ODataException(
                                             30033, new Object[] {});
                }

            }
        }

        // An empty segment iterator gives a path of size 0 rather than an error.
        return new ResourcePath(route);

    } // buildResourcePath

} // ResourcePath

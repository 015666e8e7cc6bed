package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.util.MultivaluedMap;
import com.sybase.odata.producer.util.ODataPathSegment;
import com.sybase.odata.producer.util.OrderByItem;
import com.sybase.odata.producer.util.URIInfo;
import com.sybase.odata.producer.util.UnresolvedException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmNavigationProperty;
import org.odata4j.edm.EdmProperty;

/**
 * Class with a logical representation of the info associated with an
 * EntityType for specifying request options.
 * <p>
 * The RequestInfo object contains details that affect the selection of
 * Properties and NavigationProperties, and the ordering of results.
 * Expanded NavigationProperties get their own RequestInfo objects,
 * reachable through the expands map.
 */
public class RequestInfo {

    // ---------------------------------------------------------------------
    // Instance data members.
    // ---------------------------------------------------------------------
    private EdmEntityType eType;
    /**
     * Stays null for the base object; only the private constructor sets it.
     */
    private EdmNavigationProperty navProp = null;
    private Set<String> selectedProps;
    private Set<String> selectedNavProps;
    private LinkedHashMap<String,OrderByItem> orderBy;
    private Set<String> requiredSelectedProps;
    private Map<String,RequestInfo> expands;
    private boolean selectAll = false;
    /**
     * Starts true and is only cleared by buildRequiredLists when a key is missing from
     * selectedProps.
     */
    private boolean keyIsSelected = true;
    private boolean isBase;
    private ODataRequest.RequestType requestType;

    // ---------------------------------------------------------------------
    // Methods.
    // ---------------------------------------------------------------------

    /**
     * Construct a RequestInfo object for an EdmEntityType.
     *
     */
    public RequestInfo(EdmEntityType eType, ODataRequest.RequestType requestType) {
        this.eType = eType;
        this.selectedProps = new LinkedHashSet<String>();
        this.orderBy = new LinkedHashMap<String,OrderByItem>();
        this.selectedNavProps = new LinkedHashSet<String>();
        this.requiredSelectedProps = null;
        // Keyed by declared navigation property name. As a HashMap it gives getExpandIterator no
        // defined order.
        this.expands = new HashMap<String,RequestInfo>();
        this.isBase = true;
        this.requestType = requestType;
    }

    /**
     * Construct a RequestInfo object for an expanded EntityType.
     *
     * @param navProp
     *          NavigationProperty used to access new EntityType
     */
    private RequestInfo(EdmNavigationProperty navProp, ODataRequest.RequestType requestType) {
        // The expanded node describes the target of navProp's to-role and inherits the parent's
        // request type.
        this(navProp.getToRole().getType(), requestType);
        this.navProp = navProp;
        this.isBase = false;
    }

    /**
     * Get the name of the EdmEntitySet.
     *
     * @return name of entity set
     */
    public String getEntitySetName() {
        return eType.getName();
    }

    /**
     * Get the Keys for the EdmEntitySet.
     *
     * @return list of property names that are KEYs
     */
    public List<String> getEntityKeys() {
        return eType.getKeys();
    }

    /**
     * Parse all of the options at this level for the specified request.
     *
     * @param uriInfo
     *          URIInfo that has all the details from the request
     * @throws ODataException if parsing fails
     */
    public void parseQueryOptions(URIInfo uriInfo) throws ODataException {

        // Get parameters from the query.
        MultivaluedMap<String,String> params = uriInfo.getQueryParameters();
        
        // The $select processing requires information from the $expand.
        // So $expand needs to be processed first.

        parseExpand(params.getFirst("$expand"));
        // Order matters. $select and $orderby paths that pass through a navigation property look
        // it up in the expands map. Parsing them before $expand would reject valid requests such
        // as "$expand=Orders&$select=Orders/Amount" with 30050, or the $orderby equivalent with
        // 30052.
        parseSelect(params.getFirst("$select"));
        parseOrderBy(params.getFirst("$orderby"));

        // This must be executed only after all options have been parsed,
        // including those from the expand.
        buildRequiredLists();

    } // parseQueryOptions


    /**
     * Get an iterator to the select set of properties.
     *
     * @return properties which are required to be sent to producer
     */
    public Iterator<String> getRequiredSelectedPropertiesIterator() {

        // requiredSelectedProps stays null until buildRequiredLists runs, so call this only after
        // parseQueryOptions.
        return requiredSelectedProps.iterator();

    } // getRequiredSelectedPropertiesIterator


    /**
     * Get whether or not every key property is selected.
     *
     * @return keyIsSelected
     */
    public boolean getKeyIsSelected() {

        return this.keyIsSelected;
    } // getKeyIsSelected

    /**
     * Get whether or not the property is selected.
     * Return true when selecting all(i.e. $select=*),
     * or the property is selected.
     *
     * @param propertyName name of property
     * @return boolean for property selected
     */
    public boolean getPropertyIsSelected(String propertyName) {

        boolean isSelected = false;

        if (selectAll || this.selectedProps.contains(propertyName)) {
            isSelected = true;
        }

        return isSelected;

    } // getPropertyIsSelected

    /**
     * Get an iterator to the navigation properties that have been selected.
     *
     * @return properties which are selected
     */
    public Iterator<String> getSelectedNavigationPropertiesIterator() {

        return this.selectedNavProps.iterator();
    } // getSelectedNavigationPropertiesIterator


    /**
     * Get an iterator to the OrderByItems.
     *
     * @return orderBy
     */
    public Iterator<OrderByItem> getOrderByIterator() {

        // Explicit $orderby items come first, in the order given, followed by the key columns
        // appended by buildRequiredLists.
        return this.orderBy.values().iterator();

    } // getOrderByIterator


    /**
     * Get the number of items in the orderBy list.
     *
     * @return number of OrderByItem objects in the list
     */
    public int getNumOrderByItems() {

        return this.orderBy.size();

    } // getNumOrderByItems


    /**
     * Get an iterator to the expand options.
     *
     * @return expands
     */
    public Iterator<RequestInfo> getExpandIterator() {

        return this.expands.values().iterator();

    } // getExpandIterator


    /**
     * Get the expanded item.
     *
     * @return expanded item for the given name
     */
    public RequestInfo getExpandedItem(String name) {

        // Returns null when the name was not expanded at this level.
        return this.expands.get(name);

    } // getExpandedItem


    /**
     * Get the navigation property associated with this RequestInfo.
     *
     * @return navigation property used to create this object
     */
    public EdmNavigationProperty getNavigationProperty() {

        return this.navProp;

    } // getNavigationProperty


    /**
     * Process the expand option.
     * The expand option is represented internally using the expands map.
     *
     * @param options
     *          the expand options in the request
     */
    private void parseExpand(String options) throws ODataException {

        // $expand can be followed by multiple expand options, separated by
        // a comma(,). Each option is a single navigation path, whose
        // NavigationProperties are separated by a slash, for example
        // NP11/NP12/NP13.

        if (options != null) {
            // options can not be an empty string
            if (options.equals("")) {
                // Only the exact empty value is rejected; "," yields no tokens and expands
                // nothing. Unlike $select and $orderby, tokens are not trimmed before parsing.
                throw new ODataException(30042,
                                         new Object[] {"$expand", options});
            }

            StringTokenizer strTok = new StringTokenizer(options, ",");
            // Separate multiple options, separated by ",".
            while (strTok.hasMoreTokens()) {
                String nextOption = strTok.nextToken();

                // Parse a navigation path of the form "NP1/NP2/...".
                parseExpandItem(nextOption);
            }
        }

    } // parseExpand

    /**
     * Walks one path, creating a RequestInfo per navigation step or reusing an existing one.
     * "Orders/Items,Orders/Payments" gives one Orders node holding both Items and Payments. Map
     * keys are the declared navigation property names.
     */
    private void parseExpandItem(String expandItemPath) throws ODataException {
        if (expandItemPath == null || expandItemPath.equals("")) {
                throw new ODataException(30042,
                                         new Object[] {"$expand",
                                                       expandItemPath});
        }

        List<ODataPathSegment> pathSegments;
        try {
            pathSegments = ODataPathSegment.buildPathSegmentList(
                                                 expandItemPath);
        }
        catch (UnresolvedException e) {
            throw new ODataException(30042,
                                     new Object[] {"$expand",
                                                   e.getMessage()});
        }

        RequestInfo current = this;
        String givenName;
        // Parentheses and key predicates are not allowed in an expand path.
        for (ODataPathSegment pathSegment : pathSegments) {
            if (pathSegment.hasParen()) {
                throw new ODataException(30047,
                                         new Object[] {"$expand"});
            }
            if (pathSegment.getKeyPredicate() != null) {
                throw new ODataException(30048,
                                         new Object[] {"$expand"});
            }
            // Check the given name. If the name is not valid, a null object
            // will be returned.
            EdmNavigationProperty newNav = current.eType.
                                           findDeclaredNavigationProperty(
                                           pathSegment.getIdentifier());
            if (newNav == null) {
                throw new ODataException(30042,
                                         new Object[] {"$expand",
                                                       expandItemPath});
            }
            // Gets the original name of the navigation property.
            givenName = newNav.getName();
                    RequestInfo next = current.expands.get(givenName);

            // First time, allocate a new object.
            // add to the current RequestInfo's expands entry
            if (next == null) {
                next = new RequestInfo(newNav, requestType);
                // Change the entity type to the new entity type.
                next.eType = newNav.getToRole().getType();
                    current.expands.put(givenName, next);
            }
            // Move the pointer to the next.
            current = next;
        }

    } // parseExpandItem

    /**
     * Process the select option.
     *
     * @param options
     *          the select options in the request
     */
    private void parseSelect(String options) throws ODataException {

        // The BNF for a $select option is defined as follows.
        //   select_option =
        //         selected_item [ separator selected_item ]*
        //   selected_item =
        //         star_predicate
        //         | selected_scalar_property
        // Gather selected properties/navigation-properties/star-predicate
        // into sets.

        if (options == null) {
            // all the properties are expected.
            this.selectAll = true;
            // A missing $select selects everything at the base level only; expanded nodes are
            // settled in buildRequiredLists.
            return;
        }
        // empty string ("") is illegal.
        if (options.equals("")) {
            throw new ODataException(30042,
                                     new Object[] {"$select", options});
        }

        // Parse all of options, separated by ",".
        for (StringTokenizer strTok = new StringTokenizer(options, ",");
             strTok.hasMoreTokens(); ) {
            String optionStr = strTok.nextToken();

            // Trim all whitespace from both ends of the string, e.g.
            //   " * "                  =>   "*"
            //   " Customer/CustName "  =>   "Customer/CustName"
            optionStr = optionStr.trim();

            // Tokens are trimmed, so " , " yields "" and is rejected with 30042. "a,,b" never
            // reaches here, because StringTokenizer skips empty tokens.
            parseSelectItem(optionStr);
        }

    } // parseSelect

    private void parseSelectItem(String selectItemPath) throws ODataException {
        if (selectItemPath.equals("")) {
            throw new ODataException(30042,
                                     new Object[] {"$select",
                                                   selectItemPath});
        }

        List<ODataPathSegment> pathSegments;
        try {
            pathSegments = ODataPathSegment.buildPathSegmentList(
                                                 selectItemPath);
        }
        catch (UnresolvedException e) {
            throw new ODataException(30042,
                                     new Object[] {"$select",
                                                   e.getMessage()});
        }

        String givenName;
        RequestInfo current = this;
        Iterator<ODataPathSegment> iter= pathSegments.iterator();
        while (iter.hasNext()) {
            ODataPathSegment nextPath = iter.next();

            if (nextPath.hasParen()) {
                throw new ODataException(30047,
                                         new Object[] {"$select"});
            }
            if (nextPath.getKeyPredicate() != null) {
                throw new ODataException(30048,
                                         new Object[] {"$select"});
            }

            givenName = nextPath.getIdentifier();

            if ("*".equals(givenName)) {
                // "*" selects everything and must be the last part of the path.

                if (iter.hasNext()) {
                    throw new ODataException(30049,
                                             new Object[] {"$select"});
                }
                current.selectAll = true;
                // Clear selected properties.
                current.selectedProps.clear();
                // Clear selected navigation properties.
                current.selectedNavProps.clear();

            } else if (current.eType.findDeclaredProperty(givenName) != null) {
                // Scalar property must be at the last part of the path.
                if (iter.hasNext()) {
                    throw new ODataException(30049,
                                             new Object[] {"$select"});
                }

                // Add a selected property if $select=* is not specified.
                if (!current.selectAll) {
                    current.selectedProps.add(givenName);
                }
            } else {
                // A navigation property that ends the path is only recorded in selectedNavProps
                // and need not be expanded. If so, current becomes null, but the loop then ends.
                EdmNavigationProperty navProp =
                                      current.eType.findDeclaredNavigationProperty(
                                      givenName);
                // Check whether or not the given name is invalid.
                if (navProp == null) {
                    throw new ODataException(30049,
                                             new Object[] {"$select"});
                }

                // Add a selected navigation property if $select=* is not
                // specified.
                if (!current.selectAll) {
                    // Add the selected navigation
                    // property to the set.
                    current.selectedNavProps.add(givenName);
                }

                RequestInfo next = current.expands.get(givenName);

                // A path continuing through a navigation property that was
                // not expanded is invalid.
                if (next == null && iter.hasNext()) {
                    throw new ODataException(30050,
                                             new Object[] {});
                }

                // Move to the next expand.
                current = next;
            }
        }

    } // parseSelectItem


    /**
     * Process the the orderby option.
     *
     * @param options
     *          the orderby options in the request
     */
    private void parseOrderBy(String options) throws ODataException {

        // The BNF for a $orderby option is defined as follows.
        //   orderby_option =
        //         order_by_scalar_item [ separator order_by_scalar_item ]*
        //   order_by_scalar_item =
        //         non_navigation_property [ '/' non_navigation_path ]*
        //                                 [ separator sort_order ]

        if (options == null) {
            // Without $orderby nothing is added here; buildRequiredLists still orders by the keys.
            return;
        }
        // empty string ("") is illegal.
        if (options.equals("")) {
            throw new ODataException(30042,
                                     new Object[] {"$orderby", options});
        }

        // Get orderby options, which are separated by ",".
        for (StringTokenizer strTok = new StringTokenizer(options, ",");
            strTok.hasMoreTokens();) {
            String optionStr = strTok.nextToken();

            // Trim all whitespace from both ends of the string
            // " Customer/Name desc , Customer/Domain "
            //   =>  "Customer/Name desc" and "Customer/Domain"
            optionStr = optionStr.trim();

            parseOrderByItem(optionStr);
        }

    } // parseOrderBy


    private void parseOrderByItem(String orderByItemPath) throws ODataException {
        if (orderByItemPath.equals("")) {
            throw new ODataException(30042,
                                     new Object[] {"$orderby",
                                                   orderByItemPath});
        }

        // The sort order follows the property path after a single space.
        // For example,
        //    "Customer/CustID"
        //    "Customer/Name desc"
        //
        //   sort_order = "asc"
        //              | "desc"
        String propPath;
        boolean ascending;
        // After outer trimming, only the first space separates path and direction. "Customer/Name
        // desc" gives path "Customer/Name" and order "desc". "Name  desc" with two spaces gives "
        // desc" and is rejected with 30042.
        int posOfSpace = orderByItemPath.indexOf(" ");
        if (posOfSpace == -1) {
            // No sort order was specified, so the default ("asc") is used.
            propPath = orderByItemPath;
            ascending = true;
        } else {
            propPath = orderByItemPath.substring(0, posOfSpace);
            String order = orderByItemPath.substring(posOfSpace + 1);
            if ("asc".equals(order)) {
                ascending = true;
            } else if ("desc".equals(order)) {
                ascending = false;
            } else {
                throw new ODataException(30042,
                                         new Object[] {"$orderby",
                                                       orderByItemPath});
            }
        }

        List<ODataPathSegment> pathSegments;
        try {
            pathSegments = ODataPathSegment.buildPathSegmentList(
                                           propPath);
        } catch (UnresolvedException e) {
            throw new ODataException(30042,
                                     new Object[] {"$orderby",
                                                   e.getMessage()});
        }

        String givenName;
        RequestInfo current = this;
        Iterator<ODataPathSegment> iter= pathSegments.iterator();
        while (iter.hasNext()) {
            ODataPathSegment nextPath = iter.next();
            if (nextPath.hasParen()) {
                throw new ODataException(30047,
                                         new Object[] {"$orderby"});
            }
            if (nextPath.getKeyPredicate() != null) {
                throw new ODataException(30048,
                                         new Object[] {"$orderby"});
            }

            givenName = nextPath.getIdentifier();

            // A scalar property must end the path. Because orderBy is a LinkedHashMap, repeating a
            // property keeps its first position but takes the last direction: "Name asc, Name
            // desc" sorts once, by Name descending.
            if (current.eType.findDeclaredProperty(givenName) != null) {
                // The rightmost path-elements must be a primitive property
                // to be orderby'ed.
                if (iter.hasNext()) {
                    throw new ODataException(30049,
                                             new Object[] {"$orderby"});
                }
                // Add orderBy item to the orderby list.  Doing
                // the same orderby multiple times has no effect.
                current.orderBy.put(givenName,
                        new OrderByItem(givenName, ascending));
            } else {
                // A navigation property here must be followed by more segments (30051) and must
                // already be in the expands map (30052).
                EdmNavigationProperty navProperty =
                                      current.eType.findDeclaredNavigationProperty(
                                      givenName);
                // Check whether or not the given name is invalid.
                if (navProperty == null) {
                    throw new ODataException(30049,
                                             new Object[] {"$orderby"});
                }
                // The rightmost path-element must be a primitive property.
                if (!iter.hasNext()) {
                    throw new ODataException(30051,
                                             new Object[] {});
                }
                RequestInfo next = current.expands.get(givenName);

                // The navigation property must have been expanded.
                if (next == null) {
                    throw new ODataException(30052,
                                             new Object[] {});
                }

                // move to the next expand
                current = next;
            }
        }

    } // parseOrderByItem


    /**
     * Build the selection and orderby lists.  It must be executed
     * after query options have been parsed, and all objects in the Request,
     * including those in the expands, have been processed.
     *
     */
    private void buildRequiredLists() {

        // ONLY PROCESS PROPERTIES AT THIS LEVEL.

        /****************************************************************
         *  Build the list of required selected properties
         ****************************************************************/

        if (requestType == ODataRequest.RequestType.RETRIEVE_LINKS
                || requestType == ODataRequest.RequestType.RETRIEVE_LINK
                || requestType == ODataRequest.RequestType.DELETE_LINK
                || requestType == ODataRequest.RequestType.UPDATE_LINK
                || requestType == ODataRequest.RequestType.INSERT_LINK
                || requestType == ODataRequest.RequestType.UPDATE_ENTITY
                || requestType == ODataRequest.RequestType.DELETE_ENTITY) {
            // Link, entity update and entity delete requests keep any names $select gave and add
            // every key. selectAll is cleared even after "*", which had emptied the set, leaving
            // only the keys.
            this.selectAll = false;
            for (String keyName : eType.getKeys()) {
                this.selectedProps.add(keyName);
            }
            // In this branch the required list is the very same set object as selectedProps, so
            // keys added to it below also count as selected.
            requiredSelectedProps = this.selectedProps;
        } else if (this.selectAll || requestType == ODataRequest.RequestType.INSERT_ENTITY
                || (this.selectedProps.size() == 0 &&
                                this.selectedNavProps.size() == 0)) {

            // All properties must be requested if there was either no select
            // or there was a "*" in the select.
            this.selectAll = true;
            // Expand select properties and navigation properties to include
            // all properties and navigation properties of the entity type.
            for (EdmProperty prop : eType.getDeclaredProperties()) {
                  // This branch also runs when nothing was selected at this level. That is the
                  // case for an expanded node that no $select path reaches: with
                  // "$select=Name&$expand=Orders" the Orders node has empty sets, so it gets all
                  // its properties and navigation properties.
                  this.selectedProps.add(prop.getName());
            }
            for (EdmNavigationProperty navProp :
                      eType.getDeclaredNavigationProperties()) {
                  this.selectedNavProps.add(navProp.getName());
            }
            // Same set object as selectedProps, as in the link branch, so keyIsSelected stays true
            // here.
            requiredSelectedProps = this.selectedProps;
        }
        else {
            // Create a new set of required selected properties, kept in
            // the same order as they were given in the select.
            requiredSelectedProps = new LinkedHashSet<String>(
                                        this.selectedProps);
            // The $orderby properties of the base entity must also be
            // retrieved, so they are added to the end of the list.
            if (isBase) {
                // Here the required list is a copy, so adding the $orderby columns does not mark
                // them as selected. getPropertyIsSelected and keyIsSelected still see only the
                // $select names. Only the base entity adds its $orderby columns; expanded nodes do
                // not.
                for (String propName :
this.orderBy.keySet()) {
                      if (!requiredSelectedProps.contains(propName)) {
                            requiredSelectedProps.add(propName);
                      }
                }
            }
        }

        // Ensure that each key-property is required and ordered by.
        for (String key : eType.getKeys()) {
            // The check is against selectedProps, not the required list. With "$select=Name" on
            // key CustID this becomes false, while CustID is still fetched.
            if (!this.selectedProps.contains(key)) {
                keyIsSelected = false;
            }
            if (!requiredSelectedProps.contains(key)) {
                requiredSelectedProps.add(key);
            }
            if (!orderBy.containsKey(key)) {
                // Keys not already ordered are appended ascending after the explicit items, so
                // rows that tie are still ordered by key. For example, "$orderby=Name desc" on key
                // CustID gives [Name desc, CustID asc]. An explicit direction on a key is kept.
                orderBy.put(key, new OrderByItem(key, true));
            }
        }

        /****************************************************************
         *  Call the method for each expand objects.
         ****************************************************************/
        for (RequestInfo ri : expands.values()) {
            // Each expanded node builds its own lists after this one, so recursion depth equals
            // the longest $expand path.
            ri.buildRequiredLists();  // recursive calls
        }

    }

} // RequestInfo

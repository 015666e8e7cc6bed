/*
 * Turns an incoming HTTP request into an ODataRequest that later stages query for request type,
 * paging, filter, formats and versions. The static buildODataRequest hands off to a private
 * builder. The builder resolves the URI against the configured service root and builds a
 * ResourcePath. It maps the HTTP method, including POST's X-HTTP-METHOD override, and walks the
 * path segments with a ParserVisitor that settles the request type, entity type and property. It
 * then keeps only $-prefixed query options, parses $top, $skip, $inlinecount, $skiptoken and
 * $filter, and rejects options the request type does not allow. Last, it picks input and output
 * formats from Content-Type, Accept and $format. The three static header validators are separate,
 * and the builder only receives versions already resolved by its caller.
 */
package com.sybase.odata.producer.odata;

import com.sybase.odata.producer.expression.Expression;
import com.sybase.odata.producer.model.Model;
import com.sybase.odata.producer.util.Constants;
import com.sybase.odata.producer.util.MultivaluedMap;
import com.sybase.odata.producer.util.ODataStringUtil;
import com.sybase.odata.producer.util.OrderByItem;
import com.sybase.odata.producer.util.ProducerConfig;
import com.sybase.odata.producer.util.RequestWrapper;
import com.sybase.odata.producer.util.URIInfo;
import com.sybase.odata.producer.util.UnresolvedException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.odata4j.core.ODataVersion;
import org.odata4j.core.OProperty;
import org.odata4j.edm.EdmDataServices;
import org.odata4j.edm.EdmEntityType;
import org.odata4j.edm.EdmProperty;
import org.odata4j.edm.EdmType;

/**
 * Provides a mechanism used to access the various pieces comprising an OData request.
 *
 */
@SuppressWarnings("javadoc")
public class ODataRequest {

    /**
     * Version handed to buildODataRequest as the request's DataServiceVersion; stored as given and
     * only returned by getInputVersion.
     */
    @SuppressWarnings("deprecation")
    private ODataVersion inputVersion;
    /**
     * Negotiated response version; getOutputVersionString dereferences it, so it must be non-null
     * for that call.
     */
    @SuppressWarnings("deprecation")
    private ODataVersion outputVersion;
    private URIInfo uriInfo;
    private ProducerConfig producerConfig;
    private Format outputFormat;
    private Format inputFormat;
    /**
     * Null when $top is absent; otherwise a non-negative value, because getTop rejects negatives.
     */
    private Integer top;
    /**
     * Null when $skip is absent; otherwise non-negative, enforced the same way as top.
     */
    private Integer skip;
    /**
     * True only for $inlinecount=allpages; false for none or when the option is absent.
     */
    private boolean inlineCount;
    /**
     * Set only when the path contains a property segment, so it is null for entity, set, link and
     * service requests.
     */
    private EdmProperty property;
    private RequestType requestType;
    /**
     * Null without $skiptoken; otherwise one typed value per $orderby item, in $orderby order, and
     * an element may be null.
     */
    private List<OProperty<?>> skipToken;
    /**
     * Null for service document, metadata and batch requests, which have no entity type to
     * describe.
     */
    private RequestInfo base;
    private ResourcePath resourcePath;
    /**
     * The model's container name, or a built-in fallback name when there is no model or the model
     * returns null.
     */
    private String entityContainer;
    /**
     * Expression tree parsed from $filter, or null when the option is absent.
     */
    private Expression filter;

    /**
     * Supported formats for input and output data.
     */
    public enum Format {
        /**
         * NONE means no format was requested or chosen; write requests always end with output
         * format NONE.
         */
        XML, ATOM, JSON, PLAIN, NONE
    }

    /**
     * Types of OData requests.
     */
    public enum RequestType {
        INSERT_ENTITY,
        UPDATE_ENTITY,
        DELETE_ENTITY,
        RETRIEVE_SERVICE_METADATA,
        RETRIEVE_SERVICE_DOC,
        RETRIEVE_ENTITY,
        RETRIEVE_ENTITY_0_1,
        RETRIEVE_ENTITY_SET,
        RETRIEVE_COUNT,
        RETRIEVE_PROPERTY,
        RETRIEVE_VALUE,
        RETRIEVE_LINK,
        RETRIEVE_LINKS,
        BATCH,
        DELETE_LINK,
        UPDATE_LINK,
        INSERT_LINK,
        DELETE_VALUE,
        UPDATE_VALUE,
        UPDATE_PROPERTY
    }

    /**
     * Supported HTTP methods and the custom usage of X-HTTP-METHOD.
     */
    public enum HTTPMethod {
        /**
         * PATCH is folded into MERGE and HEAD into GET before these values are used.
         */
        GET, POST, PUT, MERGE, DELETE
    }

    /**
     * Private constructor, use ODataRequestBuilder.build() to create Request.
     *
     * @param inputVersion - DataServiceVersion of the request.
     * @param outputVersion - MaxDataServiceVersion of the request.
     * @param uriInfo - URI information of the request.
     * @param producerConfig - producer configuration.
     * @param outputFormat - format of the response.
     * @param inputFormat - format of the request payload.
     * @param top - $top value.
     * @param skip - $skip value.
     * @param inlineCount - whether $inlinecount=allpages was requested.
     * @param property - addressed property, if any.
     * @param rType - type of the request.
     * @param skipToken - parsed $skiptoken values.
     * @param base - base request info.
     * @param resourcePath - parsed resource path.
     * @param entityContainer - entity container name.
     * @param filter - $filter expression.
     */
    @SuppressWarnings("deprecation")
    private ODataRequest(final ODataVersion inputVersion, final ODataVersion outputVersion, final URIInfo uriInfo,
            final ProducerConfig producerConfig, final Format outputFormat, final Format inputFormat,
            final Integer top, final Integer skip, final boolean inlineCount, final EdmProperty property,
            final RequestType rType, final List<OProperty<?>> skipToken, final RequestInfo base,
            final ResourcePath resourcePath, final String entityContainer, final Expression filter) {
        this.inputVersion = inputVersion;
        this.outputVersion = outputVersion;
        this.uriInfo = uriInfo;
        this.producerConfig = producerConfig;
        this.outputFormat = outputFormat;
        this.inputFormat = inputFormat;
        this.top = top;
        this.skip = skip;
        this.inlineCount = inlineCount;
        this.property = property;
        this.requestType = rType;
        this.skipToken = skipToken;
        this.base = base;
        this.resourcePath = resourcePath;
        this.entityContainer = entityContainer;
        this.filter = filter;
    }

    /**
     * Creates an <code>ODataRequest</code> object from a <code>RequestWrapper</code> and metadata.
     *
     * @param request - <code>RequestWrapper</code> to use for creation of the <code>ODataRequest</code> object
     * @param metadata - <code>ODataMetadata</code> of the current repository.
     * @param config - <code>ProducerConfig</code> object of producer settings.
     * @param dataServiceVersion
     * @param maxDataServiceVersion
     * @return a valid <code>ODataRequest</code> object.
     * @throws ODataException whenever URI template violation or OData protocol violation is encountered.
     */
    @SuppressWarnings("deprecation")
    public static ODataRequest buildODataRequest(final RequestWrapper request, final ODataMetadata metadata,
            final ProducerConfig config, final ODataVersion dataServiceVersion, final ODataVersion maxDataServiceVersion)
            throws ODataException {
        // A new builder is made for each call; it has no fields, so nothing carries over between
        // requests.
        return new ODataRequestBuilder().build(request, metadata, config, dataServiceVersion, maxDataServiceVersion);
    }

    /**
     * Returns the request type of this <code>ODataRequest</code>.
     * @return the request type.
     */
    public RequestType getRequestType() {
        return this.requestType;
    }

    /**
     * Returns the maximum result size.
     *
     * @return maximum result size.
     */
    public int getMaxFeedSize() {
        // Read from the configuration on every call instead of being captured when the request is
        // built.
        return this.producerConfig.getMaxFeedSize();
    }

    /**
     * Returns the entity container name.
     *
     * @return the entity container.
     */
    public String getEntityContainer() {
        return this.entityContainer;
    }

    /**
     * Returns the URIInfo object representing the URI of the request.
     *
     * @return <code>URIInfo</code> representing this <code>ODataRequest</code> URI.
     */
    public URIInfo getURIInfo() {
        return this.uriInfo;
    }

    /**
     * Returns the Resource Path representing the URI of the request.
     *
     * @return <code>ResourcePath</code> representing this <code>ODataRequest</code> Resource Path.
     */
    public ResourcePath getResourcePath() {
        return this.resourcePath;
    }

    /**
     * Returns the filter expression of this request.
     * @return the filter expression.
     */
    public Expression getFilter() {
        return this.filter;
    }

    /**
     * Returns the skipToken iterator.
     * @return the token iterator.
     */
    public Iterator<OProperty<?>> getSkipTokenIterator() {
        // Returns null, not an empty iterator, when no $skiptoken was given; each call starts a
        // new iterator over the same list.
        return null == this.skipToken ? null : this.skipToken.iterator();
    }

    /**
     * Returns the $top value.
     *
     * @return maximum number of results requested.
     */
    public Integer getTop() {
        return this.top;
    }

    /**
     * Returns the name of the property.
     *
     * @return name of the property.
     */
    public String getPropertyName() {
        // Precondition: only valid for requests whose path addressed a property, because property
        // is null otherwise.
        return this.property.getName();
    }

    /**
     * Returns the property.
     *
     * @return property.
     */
    public EdmProperty getProperty() {
        return this.property;
    }

    /**
     * Returns the OData SKIP as an integer.
     *
     * @return odata skip.
     */
    public Integer getSkip() {
        return this.skip;
    }

    /**
     * Returns whether an inline count was requested.
     *
     * @return true if included, false otherwise.
     */
    public boolean getInlineCount() {
        return this.inlineCount;
    }

    /**
     * Returns the base request info wrapped by this request.
     *
     * @return base request info wrapped by this request.
     */
    public RequestInfo getBaseRequestInfo() {
        return this.base;
    }

    /**
     * Returns the server root of the current request. e.g. localhost:8080/odata/
     *
     * @return service root.
     */
    @SuppressWarnings("deprecation")
    public String getServiceRoot() {
        return this.uriInfo.getBaseUri().toString();
    }

    /**
     * Gets the input OData version.
     * @return input OData version.
     */
    @SuppressWarnings("deprecation")
    public ODataVersion getInputVersion() {
        return this.inputVersion;
    }

    /**
     * Gets the output OData version.
     * @return output OData version.
     */
    @SuppressWarnings("deprecation")
    public ODataVersion getOutputVersion() {
        return this.outputVersion;
    }

    /**
     * Version string.
     * @return the version string. Example 2.0
     */
    @SuppressWarnings("deprecation")
    public String getOutputVersionString() {
        // The odata4j version's text form, such as "2.0".
        return this.outputVersion.asString;
    }

    /**
     * Returns the specified request format.
     *
     * @return format.
     */
    public Format getInputFormat() {
        return this.inputFormat;
    }

    /**
     * Returns the specified output format.
     *
     * @return format.
     */
    public Format getOutputFormat() {
        return this.outputFormat;
    }

    /**
     * Resolves the payload version. A missing header gives defaultVersion. Otherwise any
     * parameters after the first ';' are dropped, so "2.0;NetFx" becomes "2.0". The rest is
     * parsed: text that is not a version throws 30045, and a version above the current one throws
     * 30143.
     */
    public static ODataVersion validateDataServiceVersionHeader(RequestWrapper request,
            final ODataVersion defaultVersion) throws ODataException {
        ODataVersion resultVersion;
        ODataVersion value = null;
        String desc = request.getHeader("DataServiceVersion");
        if (desc == null) {
            resultVersion = defaultVersion;
        } else {
            int i = desc.indexOf(";");
            if (i != -1)
                desc = desc.substring(0, i);

            try {
                value = parseVersion(desc);
            } catch (IllegalArgumentException e) {
                throw new ODataException(30045, desc, "DataServiceVersion");
            }
            // parseVersion returns null for a well-formed number above the current version, so
            // both tests reject versions the server cannot read.
            if (value == null || ODataVersion.isVersionGreaterThan(value, Constants.CURRENT_ODATA_VERSION)) {
                throw new ODataException(30143, desc);
            }
            resultVersion = value;
        }
        return resultVersion;
    }

    /**
     * Resolves the highest version the client accepts. A missing header gives defaultVersion, and
     * a value below the minimum is rejected with 30044. A value above the current version is
     * clamped down to the current version instead of failing.
     */
    public static ODataVersion validateMaxDataServiceVersionHeader(RequestWrapper request,
            final ODataVersion inputVersion, final ODataVersion defaultVersion) throws ODataException {
        ODataVersion value;
        ODataVersion resultVersion;
        String desc = request.getHeader("MaxDataServiceVersion");
        if (desc == null) {
            resultVersion = defaultVersion;
        } else {
            int i = desc.indexOf(";");
            if (i != -1)
                desc = desc.substring(0, i);

            try {
                value = parseVersion(desc);
            } catch (IllegalArgumentException e) {
                throw new ODataException(30045, desc, "MaxDataServiceVersion");
            }
            // The null guard is needed because null stands for a version above the current one,
            // which can never be below the minimum.
            if (value != null && ODataVersion.isVersionGreaterThan(Constants.MINIMUM_ODATA_VERSION, value)) {
                throw new ODataException(30044, desc);
            }
            // Clamping makes a client that accepts a newer version get the newest one this server
            // produces.
            if (value == null || ODataVersion.isVersionGreaterThan(value, Constants.CURRENT_ODATA_VERSION))
                resultVersion = Constants.CURRENT_ODATA_VERSION;
            else
                resultVersion = value;
        }
        return resultVersion;
    }

    /**
     * Parses a version header value. odata4j's ODataVersion knows only 1.0 and 2.0, so a well-formed
     * version number above the current version gives null; a value that is no version throws.
     */
    private static ODataVersion parseVersion(String desc) {
        // The regex admits only digits.digits, so BigDecimal cannot throw here and the comparison
        // is numeric. For example, "9.5" becomes 9.5 and is compared with the current version's
        // asString; if larger, null is returned. Anything else goes to ODataVersion.parse, and
        // callers map its IllegalArgumentException to 30045.
        if (desc.matches("\\d+\\.\\d+")
                && new BigDecimal(desc).compareTo(new BigDecimal(Constants.CURRENT_ODATA_VERSION.asString)) > 0)
            return null;
        return ODataVersion.parse(desc);
    }

    /**
     * Checks the client's minimum acceptable version, only for requests at V2 or above and only
     * when the header is present. outputVersion is compared directly, so it should be the
     * already-resolved maximum. With a minimum of 2.0 and a maximum of 1.0, this throws 30140.
     */
    public static void validateMinDataServiceVersionHeader(RequestWrapper request,
            final ODataVersion inputVersion, final ODataVersion outputVersion) throws ODataException {
        // Only checked for V2 requests and above
        if (!ODataVersion.isVersionGreaterThanOrEqualTo(inputVersion, ODataVersion.V2)) {
            return;
        }

        String desc = request.getHeader("MinDataServiceVersion");
        if (desc == null) {
            return;
        }
        int i = desc.indexOf(";");
        if (i != -1) {
            desc = desc.substring(0, i);
        }

        ODataVersion value;
        try {
            value = parseVersion(desc);
        } catch (IllegalArgumentException e) {
            throw new ODataException(30045, desc, "MinDataServiceVersion");
        }

        // A null value or one above the current version means the server cannot meet the client's
        // minimum, which is reported as 30044.
        if (value == null || ODataVersion.isVersionGreaterThan(value, Constants.CURRENT_ODATA_VERSION)) {
            //Min version is higher than the server can handle
            throw new ODataException(30044, desc);
        }

        if (ODataVersion.isVersionGreaterThan(value, outputVersion)) {
            //Min version is incompatible with Max 
            throw new ODataException(30140, value.asString, "MinDataServiceVersion", outputVersion.asString,
                    "MaxDataServiceVersion");
        }
    }

    /**
     * Builder class of ODataRequest objects.
     */
    private static class ODataRequestBuilder {

        /**
         * Default constructor.
         */
        public ODataRequestBuilder() {
        }

        /**
         * Creates a valid <code>ODataRequest</code> object from the given inputs.
         *
         * @param request - The http request from the client.
         * @param metadata - OData metadata for the current database structure.
         * @param producerConfig - Producer configuration object.
         * @return ODataRequest - The valid <code>ODataRequest</code> object
         *
         * @exception ODataException whenever URI template violation or OData protocol violation is encountered.
         *
         */
        @SuppressWarnings("deprecation")
        public ODataRequest build(final RequestWrapper request,
                                  final ODataMetadata metadata,
                                  final ProducerConfig producerConfig,
                                  final ODataVersion inputVersion,
                                  final ODataVersion outputVersion)
                    throws ODataException {
            // Order matters: the URI and path are resolved first, then the method is mapped, query
            // options are parsed, and the path is visited to fix the request type. After that the
            // type's allowed options are checked, formats are chosen, RequestInfo parses query
            // options, and only then can the skip token be typed against $orderby.
            RequestInfo info = null;
            EdmDataServices serviceMdata = metadata.getMetadata();

            final URIInfo uriInfo;
            Integer top = null;
            Integer skip = null;
            boolean inlineCount = false;
            List<String> skipTokenS = null;
            List<OProperty<?>> skipToken = null;
            Format inputFormat = Format.NONE;
            Format outputFormat = Format.NONE;
            Expression filter = null;

            // Falls back to a fixed container name when there is no model or the model names none.
            String entityContainer = null;
            Model model = producerConfig.getModel();
            if (model != null) {
                entityContainer = model.getEntityContainer();
            }
            if (entityContainer == null) {
                entityContainer = "SAPSybaseOData_Container";
            }

            /*Retrieve the base URL.*/
            try {
                // Every failure from URIInfo becomes an ODataException. An encoding failure is
                // wrapped as-is; all others become code 30055 with the original message. The
                // specific catches must come before the general Exception one.
                uriInfo = new URIInfo(request, producerConfig.getServiceRoot());
            } catch (UnsupportedEncodingException e1) {
                throw new ODataException(e1);
            } catch (IOException e) {
                throw new ODataException(30055, e.getMessage());
            } catch (UnresolvedException e) {
                throw new ODataException(30055, e.getMessage());
            } catch (URISyntaxException e) {
                throw new ODataException(30055, e.getMessage());
            } catch (Exception e) {
                throw new ODataException(30055, e.getMessage());
            }

            // The path segments are resolved against the metadata and container here, before the
            // method is known.
            ResourcePath resourcePath = ResourcePath.buildResourcePath(metadata, uriInfo.getResourcePath().iterator(),
                    entityContainer);
            HTTPMethod method = getHttpMethod(request.getMethod(), request.getHeader("X-HTTP-METHOD"));

            /*Parse out the query parameters.*/
            // remove query options without a $ prefix
            MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();

            // Removing through the iterator lets keys be deleted during the loop. The size()
            // checks below count only $-options, so an application option such as ?x=1 never
            // triggers a "no query options allowed" error.
            for (Iterator<String> i = queryParams.keySet().iterator(); i.hasNext();) {
                String x = i.next();
                if (!x.startsWith("$")) {
                    i.remove();
                }
            }

            // These options are parsed before the request type is known. A bad value such as
            // $top=-1 therefore fails with 30042 even on a request type that would reject $top
            // outright.
            top = this.getTop(queryParams);
            skip = this.getSkip(queryParams);
            inlineCount = this.getInlineCount(queryParams);
            skipTokenS = this.getSkipToken(queryParams);
            filter = this.getFilter(queryParams);

            // The visitor starts from a default type implied by the method; parseResourcePath
            // refines it segment by segment.
            ParserVisitor visitor = new ParserVisitor(method);
            this.parseResourcePath(serviceMdata, resourcePath, method, visitor);

            // These three types have no entity type, so info stays null. Each of them also rejects
            // $skiptoken in the switch below, so validateSkipToken is never reached with a null
            // info.
            if (!(visitor.requestType == RequestType.RETRIEVE_SERVICE_DOC
                    || visitor.requestType == RequestType.RETRIEVE_SERVICE_METADATA
                    || visitor.requestType == RequestType.BATCH)) {
                info = new RequestInfo(visitor.eType, visitor.requestType);
            }

            switch (visitor.requestType) {
            // No query options allowed
            case RETRIEVE_VALUE:
            case RETRIEVE_SERVICE_METADATA:
            case DELETE_ENTITY:
            case DELETE_LINK:
            case UPDATE_ENTITY:
            case INSERT_LINK:
            case UPDATE_LINK:
            case BATCH:
            case DELETE_VALUE:
            case UPDATE_PROPERTY:
            case UPDATE_VALUE:
                if (queryParams.size() > 0) {
                    throw new ODataException(30022);
                }
                break;
            // A single entity may not be paged, but $filter, $expand, $select and $format remain
            // allowed.
            case RETRIEVE_ENTITY_0_1:
            case RETRIEVE_ENTITY:
                if (inlineCount) {
                    throw new ODataException(30020, "$inlinecount");
                }

                if (top != null) {
                    throw new ODataException(30020, "$top");
                }

                if (skip != null) {
                    throw new ODataException(30020, "$skip");
                }

                if (skipTokenS != null) {
                    throw new ODataException(30020, "$skiptoken");
                }
                break;
            // Only $format may appear: {$format} passes, {$top} fails because its one option is
            // not $format, and {$format,$top} fails on size.
            case INSERT_ENTITY:
            case RETRIEVE_LINK:
            case RETRIEVE_SERVICE_DOC:
            case RETRIEVE_PROPERTY:
                if (queryParams.size() > 1 || (queryParams.size() == 1 && queryParams.getFirst("$format") == null)) {
                    throw new ODataException(30021);
                }
                break;
            // Link collections allow paging and filtering but not shaping options.
            case RETRIEVE_LINKS:
                if (queryParams.getFirst("$expand") != null) {
                    throw new ODataException(30023, "$expand");
                }
                if (queryParams.getFirst("$select") != null) {
                    throw new ODataException(30023, "$select");
                }
                break;
            // $count allows at most one option, and it must be $filter. For example, $format=json
            // alone gives size 1 with a null filter, so 30024 is thrown.
            case RETRIEVE_COUNT:
                if (queryParams.size() > 1 || (queryParams.size() == 1 && filter == null)) {
                    throw new ODataException(30024);
                }
                break;
            case RETRIEVE_ENTITY_SET:
                break;
            default:
                break;
            }

            // Formats are chosen after the option checks, so a forbidden option is reported before
            // a bad $format value.
            inputFormat = this.validateInputFormat(request, visitor.requestType);
            outputFormat = this.validateOutputFormat(request, queryParams, visitor.requestType);

            // RequestInfo reads the remaining query options, including $orderby. This must run
            // before validateSkipToken, which reads the order-by items from info.
            if (info != null) {
                info.parseQueryOptions(uriInfo);
            }

            if (skipTokenS != null) {
                skipToken = this.validateSkipToken(skipTokenS, visitor.eType, info);
            }

            return new ODataRequest(inputVersion, outputVersion, uriInfo, producerConfig, outputFormat, inputFormat,
                    top, skip, inlineCount, visitor.property, visitor.requestType, skipToken, info, resourcePath,
                    entityContainer, filter);
        }

        private void parseResourcePath(EdmDataServices metadata, ResourcePath resourcePath,
            HTTPMethod httpMethod, ParserVisitor visitor) throws ODataException {
            // An empty path is the service root: GET gives the service document and any other
            // method gives 30025. Otherwise every segment is visited in order, and the visitor's
            // state after the last segment decides.
            Iterator<ResourcePathSegment> segIter = resourcePath.iterator();
            if (segIter.hasNext()) {
                while (segIter.hasNext()) {
                    ResourcePathSegment seg = segIter.next();
                    seg.accept(visitor);
                }
                // requestType becomes null only when DELETE addresses a property with no later
                // segment to change it. That case is reported as 30039 with the method name.
                if (visitor.requestType == null) {
                    switch (httpMethod) {
                        case POST:
                            throw new ODataException(30039, "POST");
                        case GET:
                            throw new ODataException(30039, "GET");
                        case PUT:
                            throw new ODataException(30039, "PUT");
                        case MERGE:
                            throw new ODataException(30039, "MERGE");
                        case DELETE:
                            throw new ODataException(30039, "DELETE");
                        default:
                            break;
                    }
                } else {
                    // Entity writes must end on the right kind of segment: PUT/MERGE and DELETE
                    // need a single entity and POST needs a set. For example, POST /Products(1)
                    // ends on ENTITY and gives 30039.
                    switch (visitor.requestType) {
                        case UPDATE_ENTITY:
                            if (visitor.prevType != PathSegmentType.ENTITY
                                    && visitor.prevType != PathSegmentType.ENTITY_0_1)
                                throw new ODataException(30039, "PUT/MERGE");
                            break;
                        case INSERT_ENTITY:
                            if (visitor.prevType != PathSegmentType.ENTITY_SET)
                                throw new ODataException(30039, "POST");
                            break;
                        case DELETE_ENTITY:
                            if (visitor.prevType != PathSegmentType.ENTITY
                                    && visitor.prevType != PathSegmentType.ENTITY_0_1)
                                throw new ODataException(30039, "DELETE");
                            break;
                        default:
                            break;
                    }
                }
            } else {
                if (httpMethod != HTTPMethod.GET) {
                    throw new ODataException(30025);
                } else {
                    visitor.requestType = RequestType.RETRIEVE_SERVICE_DOC;
                }
            }
        }

        private List<OProperty<?>> validateSkipToken(final List<String> skipTokenS, final EdmEntityType eType,
                final RequestInfo info) throws ODataException {
            Iterator<String> t = null;
            List<OProperty<?>> skipToken = null;
            String propName = null;
            EdmType eMetaType = null;
            URLTypeParser parser = URLTypeParser.getInstance();

            if (skipTokenS != null) {
                // The token must supply exactly one value per $orderby item; for example,
                // $orderby=Name,Price needs two comma-separated values.
                if (skipTokenS.size() != info.getNumOrderByItems()) {
                    throw new ODataException(30040);
                }
                skipToken = new LinkedList<OProperty<?>>();
                t = skipTokenS.iterator();

                OrderByItem item = null;
                // Pairs each order-by property with the next token value and parses that value as
                // the property's declared EDM type. A token value that was the literal null
                // arrives here as a Java null.
                for (Iterator<OrderByItem> i = info.getOrderByIterator(); i.hasNext() && t.hasNext();) {
                    item = i.next();
                    propName = item.getName();
                    eMetaType = eType.findDeclaredProperty(propName).getType();
                    skipToken.add(parser.parseSimple(propName, eMetaType.getFullyQualifiedTypeName(), t.next()));
                }
            }

            return skipToken;
        }

        private Integer getTop(MultivaluedMap<String, String> queryParams) throws ODataException {
            Integer top = null;
            String topS = queryParams.getFirst("$top");
            if (topS != null) {
                try {
                    // Decimal parsing: "abc" or a value beyond int range throws
                    // NumberFormatException, and both become 30042. The 30042 thrown for a
                    // negative value is not caught by the NumberFormatException handler. Only the
                    // first $top value is read.
                    top = new Integer(topS);
                    if (top < 0)
                        throw new ODataException(30042, "$top", topS);
                } catch (NumberFormatException e) {
                    throw new ODataException(30042, "$top", topS);
                }
            }
            return top;
        }

        private Integer getSkip(MultivaluedMap<String, String> queryParams) throws ODataException {
            Integer skip = null;
            String skipS = queryParams.getFirst("$skip");
            if (skipS != null) {
                try {
                    // Same rules as $top: a non-numeric, overflowing or negative $skip is reported
                    // as 30042.
                    skip = new Integer(skipS);
                    if (skip < 0)
                        throw new ODataException(30042, "$skip", skipS);
                } catch (NumberFormatException e) {
                    throw new ODataException(30042, "$skip", skipS);
                }
            }
            return skip;
        }

        private boolean getInlineCount(MultivaluedMap<String, String> queryParams) throws ODataException {
            boolean includeInlineCount = false;
            String inlineCountS = queryParams.getFirst("$inlinecount");
            if (inlineCountS == null) {
                includeInlineCount = false;
            } else if ("allpages".equals(inlineCountS)) {
                includeInlineCount = true;
            } else if ("none".equals(inlineCountS)) {
                includeInlineCount = false;
            } else {
                throw new ODataException(30042, "$inlinecount", inlineCountS);
            }
            return includeInlineCount;
        }

        private Format validateInputFormat(final RequestWrapper request,
                                           final RequestType type)
                throws ODataException {
            // Content-Type is tested by substring, so "application/json;charset=utf-8" counts as
            // JSON.
            String contentType = request.getHeader("Content-Type");

            if (type == RequestType.UPDATE_VALUE) {
                // Anything except TEXT -> TEXT is invalid for UPDATE VALUE
                if (null == contentType || contentType.contains("text/plain")) {
                    return Format.PLAIN;
                } else {
                    throw new ODataException(30094);
                }
            } else if (type == RequestType.UPDATE_PROPERTY ||
                    type == RequestType.INSERT_LINK ||
                    type == RequestType.UPDATE_LINK) {
                // JSON -> JSON || XML -> XML are the only valid payloads.
                if (null != contentType && contentType.contains("application/json")) {
                    return Format.JSON;
                } else {
                    return Format.XML;
                }
            }

            // Every other type, including GETs without a body, defaults to ATOM unless JSON is
            // named.
            if (null != contentType && contentType.contains("application/json")) {
                return Format.JSON;
            } else
                return Format.ATOM;
        }

        private Format validateOutputFormat(final RequestWrapper request,
                                            final MultivaluedMap<String, String> queryParams,
                                            final RequestType type)
                throws ODataException {
            String acceptType = request.getHeader("Accept");
            Format rFormat = null;
            // $format values are matched exactly in lower case; anything other than xml, atom or
            // json gives 30042.
            String fmt = queryParams.getFirst("$format");
            if (fmt == null) {
                rFormat = Format.NONE;
            } else {
                if (fmt.equals("xml")) {
                    rFormat = Format.XML;
                } else if (fmt.equals("atom")) {
                    rFormat = Format.ATOM;
                } else if (fmt.equals("json")) {
                    rFormat = Format.JSON;
                } else {
                    throw new ODataException(30042, "$format", fmt);
                }
            }

            // Validate or determine format
            switch (type) {
                case BATCH:
                case INSERT_ENTITY:
                case RETRIEVE_ENTITY:
                case RETRIEVE_ENTITY_0_1:
                case RETRIEVE_ENTITY_SET:
                    // With no $format, an Accept header containing application/json selects JSON;
                    // a missing or other Accept selects ATOM. An explicit xml is rejected for
                    // feeds and entries.
                    if (rFormat == Format.NONE) {
                        if (null != acceptType && acceptType.contains("application/json")) {
                            rFormat = Format.JSON;
                        } else
                            rFormat = Format.ATOM;
                    } else if (rFormat == Format.ATOM || rFormat == Format.JSON) {
                        // Format OK
                    } else {
                        throw new ODataException(30043);
                    }
                    break;
                case RETRIEVE_LINK:
                case RETRIEVE_LINKS:
                case RETRIEVE_PROPERTY:
                    // Properties and links use plain XML rather than ATOM, so an explicit atom
                    // gives 30043.
                    if (rFormat == Format.NONE) {
                        if (null != acceptType && acceptType.contains("application/json")) {
                            rFormat = Format.JSON;
                        } else
                            rFormat = Format.XML;
                    } else if (rFormat == Format.XML || rFormat == Format.JSON) {
                        // Format OK
                    } else {
                        throw new ODataException(30043);
                    }
                    break;
                case RETRIEVE_SERVICE_DOC:
                    // Accepts JSON
                    if (rFormat == Format.NONE) {
                        if (null != acceptType && acceptType.contains("application/json")) {
                            rFormat = Format.JSON;
                        } else
                            rFormat = Format.XML;
                    } else if (rFormat == Format.ATOM) { // Translate to XML
                        rFormat = Format.XML;
                    } else if (rFormat == Format.XML || rFormat == Format.JSON) {
                        // Format OK
                    } else {
                        throw new ODataException(30043);
                    }
                    break;
                case RETRIEVE_SERVICE_METADATA:
                    // Metadata is only ever served as XML; an explicit json or atom gives 30043.
                    if (rFormat == Format.NONE) {
                        rFormat = Format.XML;
                    } else if (rFormat == Format.XML) {
                        // Format OK
                    } else {
                        // Invalid
                        throw new ODataException(30043);
                    }
                    break;
                case RETRIEVE_COUNT:
                case RETRIEVE_VALUE:
                    // Counts and raw values are served as plain text. $format cannot name plain,
                    // so any explicit $format here gives 30043.
                    if (rFormat == Format.NONE) {
                        rFormat = Format.PLAIN;
                    } else if (rFormat == Format.PLAIN) {
                        // Format OK
                    } else {
                        // Invalid
                        throw new ODataException(30043);
                    }
                    break;
                case DELETE_ENTITY:
                case UPDATE_ENTITY:
                case DELETE_LINK:
                case INSERT_LINK:
                case UPDATE_LINK:
                case DELETE_VALUE:
                case UPDATE_VALUE:
                case UPDATE_PROPERTY:
                    // Write operations choose no response format.
                    rFormat = Format.NONE;
                    break;
                default:
                    break;
            }

            return rFormat;
        }

        private List<String> getSkipToken(MultivaluedMap<String, String> queryParams) {
            String skipTokenS = queryParams.getFirst("$skiptoken");
            List<String> skipTokenV = null;
            List<String> skipToken = null;
            if (skipTokenS != null) {
                // The raw token is split on commas, and a token spelled exactly null becomes a
                // null element. validateSkipToken later checks the token count against $orderby.
                skipTokenV = ODataStringUtil.tokenize(skipTokenS, ",");
                skipToken = new ArrayList<String>(skipTokenV.size());
                for (String s : skipTokenV) {
                    if ("null".equals(s)) {
                        skipToken.add(null);
                    } else {
                        skipToken.add(s);
                    }
                }
            }
            
            return skipToken;
        }

        private Expression getFilter(MultivaluedMap<String, String> queryParams) throws ODataException {
            Expression filter = null;
            String filterS = queryParams.getFirst("$filter");

            if (filterS != null) {
                // The filter is parsed once, here, before the request type is known; any exception
                // from the parser propagates out of build.
                ODataParser parser = new ODataParser(new ODataLexer(new StringReader(filterS)));
                /*Build expression tree*/
                filter = parser.parse();
            }
            
            return filter;
        }

        /**
         * Only POST consults X-HTTP-METHOD (case-insensitive), as the servlet does: PUT, MERGE,
         * PATCH and DELETE; any other override is ignored. PATCH is read as MERGE, and HEAD, which
         * the servlet answers through doGet, as GET. Other methods give null.
         */
        private HTTPMethod getHttpMethod(String method, final String xHTTPMethod) {
            HTTPMethod rMethod = null;

            // Real method names are compared case-sensitively, while the override header is
            // compared without regard to case.
            if ("GET".equals(method) || "HEAD".equals(method)) {
                rMethod = HTTPMethod.GET;
            } else if ("POST".equals(method)) {
                // See if there is an X-HTTP-METHOD to apply.
                if ("MERGE".equalsIgnoreCase(xHTTPMethod) || "PATCH".equalsIgnoreCase(xHTTPMethod)) {
                    rMethod = HTTPMethod.MERGE;
                } else if ("PUT".equalsIgnoreCase(xHTTPMethod)) {
                    rMethod = HTTPMethod.PUT;
                } else if ("DELETE".equalsIgnoreCase(xHTTPMethod)) {
                    rMethod = HTTPMethod.DELETE;
                } else {
                    // An absent or unrecognised override leaves the request as a plain POST.
                    rMethod = HTTPMethod.POST;
                }
            } else if ("PUT".equals(method)) {
                rMethod = HTTPMethod.PUT;
            } else if ("MERGE".equals(method) || "PATCH".equals(method)) {
                rMethod = HTTPMethod.MERGE;
            } else if ("DELETE".equals(method)) {
                rMethod = HTTPMethod.DELETE;
            }
            // Null for any method not matched above.
            return rMethod;
        }
    }

    /**
     * Carries state across the path segments, visited in order; each visit may overwrite
     * requestType. The builder reads the public fields after the walk. eType ends as the entity
     * type of the last entity segment. prevType is the last segment's type, except that an entity
     * segment after $links leaves prevType at LINKS.
     */
    private static class ParserVisitor implements ResourcePathSegment.IVisitor {
        /*Parsed state*/
        public HTTPMethod httpMethod;
        public RequestType requestType;
        public PathSegmentType prevType;
        public EdmEntityType eType;
        public EdmProperty property;

        public ParserVisitor(HTTPMethod httpMethod) {
            this.httpMethod = httpMethod;
            this.property = null;
            this.prevType = null;
            this.eType = null;
            // Starting guess from the method alone: PUT and MERGE update an entity, DELETE deletes
            // one, POST inserts one and GET reads a set. Later segments refine this.
            switch (httpMethod) {
                case PUT:
                    requestType = RequestType.UPDATE_ENTITY;
                    break;
                case DELETE:
                    requestType = RequestType.DELETE_ENTITY;
                    break;
                case POST:
                    requestType = RequestType.INSERT_ENTITY;
                    break;
                case MERGE:
                    requestType = RequestType.UPDATE_ENTITY;
                    break;
                case GET:
                    requestType = RequestType.RETRIEVE_ENTITY_SET;
                    break;
            }
        }

        @Override
        public void visit(SimplePathSegment path) throws ODataException {
            // prevType is updated before the switch so that the next entity segment can tell it
            // follows $links.
            prevType = path.getType();
            switch (prevType) {
                case METADATA:
                    // Only GET may read $metadata; any other method gives 30025.
                    if (httpMethod != HTTPMethod.GET) {
                        throw new ODataException(30025);
                    }
                    requestType = RequestType.RETRIEVE_SERVICE_METADATA;
                    break;
                case COUNT:
                    if (httpMethod != HTTPMethod.GET) {
                        throw new ODataException(30030, "$count");
                    }
                    requestType = RequestType.RETRIEVE_COUNT;
                    break;
                case LINKS:
                    // $links turns the method into a link operation; for GET the later target
                    // segment decides between one link and many.
                    switch (httpMethod) {
                        case PUT:
                        case MERGE:
                            requestType = RequestType.UPDATE_LINK;
                            break;
                        case DELETE:
                            requestType = RequestType.DELETE_LINK;
                            break;
                        case POST:
                            requestType = RequestType.INSERT_LINK;
                            break;
                        case GET:
                            requestType = RequestType.RETRIEVE_LINKS;
                            break;
                    }
                    break;
                case VALUE:
                    // Reset previous request type.
                    switch (httpMethod) {
                        case GET:
                            requestType = RequestType.RETRIEVE_VALUE;
                            break;
                        case PUT:
                        case MERGE:
                            requestType = RequestType.UPDATE_VALUE;
                            break;
                        case DELETE:
                            requestType = RequestType.DELETE_VALUE;
                            break;
                        default:
                            throw new ODataException(30092);
                    }
                    break;
                case BATCH:
                    // $batch is accepted only with POST; other methods give 30007.
                    if (httpMethod != HTTPMethod.POST)
                        throw new ODataException(30007);
                    requestType = RequestType.BATCH;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void visit(EntityPathSegment path) throws ODataException {
            /*Handle link URLs separately*/
            if (prevType == PathSegmentType.LINKS) {
                // The target after $links is checked against the link operation. Updates need a
                // single entity, inserts need a set, and deletes on a set need a key. Reads must
                // not carry a key: GET /Orders(1)/$links/Items gives RETRIEVE_LINKS, and a
                // single-valued target gives RETRIEVE_LINK.
                switch (requestType) {
                    case UPDATE_LINK:
                        // Verify update target.
                        if (path.getType() != PathSegmentType.ENTITY
                                && path.getType() != PathSegmentType.ENTITY_0_1) {
                            // Invalid URL structure for UPDATE LINK.
                            throw new ODataException(30057);
                        }
                        break;
                    case INSERT_LINK:
                        // Verify insert target.
                        if (path.getType() != PathSegmentType.ENTITY_SET) {
                            // Invalid URL structure for INSERT LINK.
                            throw new ODataException(30056);
                        }
                        break;
                    case DELETE_LINK:
                        if (path.getType() == PathSegmentType.ENTITY_SET
                                && !path.hasKeyPredicate()) {
                            throw new ODataException(30046);
                        }
                        break;
                    case RETRIEVE_LINKS:
                    case RETRIEVE_LINK:
                        if (path.hasKeyPredicate()) {
                            // Invalid URL structure for RETRIEVE LINKS.
                            throw new ODataException(30058);
                        }

                        // Determine the following request type...
                        if (path.getType() == PathSegmentType.ENTITY_SET) {
                            requestType = RequestType.RETRIEVE_LINKS;
                        } else {
                            requestType = RequestType.RETRIEVE_LINK;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Only GET is refined by the segment kind; other methods keep the type set by the
                // constructor, which parseResourcePath later checks against prevType.
                prevType = path.getType();
                if (prevType == PathSegmentType.ENTITY) {
                    if (httpMethod == HTTPMethod.GET) {
                        requestType = RequestType.RETRIEVE_ENTITY;
                    }
                } else if (prevType == PathSegmentType.ENTITY_0_1) {
                    if (httpMethod == HTTPMethod.GET) {
                        requestType = RequestType.RETRIEVE_ENTITY_0_1;
                    }
                } else {
                    if (httpMethod == HTTPMethod.GET)
                        requestType = RequestType.RETRIEVE_ENTITY_SET;
                }
            }

            // eType always follows the latest entity segment, including link targets. The property
            // key check and skip-token typing therefore use that entity's type.
            eType = path.getEntity().getEntityType();
        }

        @Override
        public void visit(PropertyPathSegment path) throws ODataException {
            // POST on a property gives 30099. DELETE sets requestType to null as a marker, which
            // parseResourcePath rejects unless a later $value segment replaces it.
            switch (httpMethod) {
                case GET:
                    requestType = RequestType.RETRIEVE_PROPERTY;
                    break;
                case PUT:
                case MERGE:
                    requestType = RequestType.UPDATE_PROPERTY;
                    break;
                case DELETE:
                    requestType = null;
                    break;
                default:
                    throw new ODataException(30099);
            }
                    
            // Relies on an earlier entity segment having set eType, which the key check below
            // dereferences.
            property = path.getProperty();

            /*Can't update or delete a primary/composite key*/
            if (requestType == RequestType.UPDATE_PROPERTY || requestType == null) {
                // Key properties cannot be updated or deleted. The property name is compared with
                // each key name of the current entity type, so PUT /Products(1)/ID with ID as a
                // key gives 30004.
                String name = property.getName();
                for (Object key : eType.getKeys()) {
                    if (name.equals(key)) {
                        throw new ODataException(30004);
                    }
                }
            }
        }
    }
}

package com.sybase.odata.producer.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * The parsed URI of a request: the service root, the resource path below it and the query
 * options.
 */
public class URIInfo implements UriInfo {
  private final URI baseUri;
  private final String requestURL;
  private final String rawQuery;
  private final String path;
  private final List<ODataPathSegment> resourcePath;
  private final MultivaluedMap<String, String> queryParameters;

  /**
   * @param request the request, a servlet request or a batch operation
   * @param serviceRoot the configured service root, or null to take it from the request URL
   */
  public URIInfo(RequestWrapper request, String serviceRoot)
      throws IOException, URISyntaxException, UnresolvedException {
    requestURL = request.getRequestURL();
    rawQuery = request.getQueryString();
    URI uri = new URI(requestURL);
    String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
    String base = serviceRoot;
    if (base == null) {
      base = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), contextPath, null, null).toString();
    }
    baseUri = new URI(base.endsWith("/") ? base : base + "/");

    // The decoded path below the context path, without its leading '/'.
    String fullPath = uri.getPath() == null ? "" : uri.getPath();
    String rest = fullPath.startsWith(contextPath) ? fullPath.substring(contextPath.length()) : fullPath;
    path = rest.startsWith("/") ? rest.substring(1) : rest;
    resourcePath = ODataPathSegment.buildPathSegmentList(path);

    queryParameters = new MultivaluedMap<String, String>();
    queryParameters.putAll(request.getParameterMap());
  }

  public List<ODataPathSegment> getResourcePath() {
    return resourcePath;
  }

  public String getServiceRoot() {
    return baseUri.toString();
  }

  public MultivaluedMap<String, String> getQueryParameters() {
    return queryParameters;
  }

  public MultivaluedMap<String, String> getQueryParameters(boolean decode) {
    return queryParameters;
  }

  public URI getBaseUri() {
    return baseUri;
  }

  public String getPath() {
    return path;
  }

  public String getPath(boolean decode) {
    return path;
  }

  public URI getRequestUri() {
    return URI.create(rawQuery == null ? requestURL : requestURL + "?" + rawQuery);
  }

  public URI getAbsolutePath() {
    return URI.create(requestURL);
  }

  /**
   * A fresh builder per call, over the request URL and its query; the feed writers use it for the
   * next link.
   */
  public UriBuilder getRequestUriBuilder() {
    return new QueryUriBuilder(requestURL, rawQuery);
  }

  public UriBuilder getAbsolutePathBuilder() {
    return new QueryUriBuilder(requestURL, null);
  }

  public UriBuilder getBaseUriBuilder() {
    return new QueryUriBuilder(baseUri.toString(), null);
  }

  public List<PathSegment> getPathSegments() {
    return Collections.emptyList();
  }

  public List<PathSegment> getPathSegments(boolean decode) {
    return Collections.emptyList();
  }

  public javax.ws.rs.core.MultivaluedMap<String, String> getPathParameters() {
    return new MultivaluedMap<String, String>();
  }

  public javax.ws.rs.core.MultivaluedMap<String, String> getPathParameters(boolean decode) {
    return new MultivaluedMap<String, String>();
  }

  public List<String> getMatchedURIs() {
    return Collections.emptyList();
  }

  public List<String> getMatchedURIs(boolean decode) {
    return Collections.emptyList();
  }

  public List<Object> getMatchedResources() {
    return Collections.emptyList();
  }

  /**
   * A URI builder that can replace query parameters; the JAX-RS runtime that would supply one is
   * not on the class path. The other operations are not supported.
   */
  private static class QueryUriBuilder extends UriBuilder {
    private final String url;
    private String query;

    QueryUriBuilder(String url, String query) {
      this.url = url;
      this.query = query;
    }

    @Override
    public UriBuilder clone() {
      return new QueryUriBuilder(url, query);
    }

    /**
     * Drops every value of the name, then adds the values given, encoded.
     */
    @Override
    public UriBuilder replaceQueryParam(String name, Object... values) {
      StringBuilder q = new StringBuilder();
      if (query != null) {
        for (String part : query.split("&")) {
          if (part.length() > 0 && !part.equals(name) && !part.startsWith(name + "=")) {
            q.append(q.length() > 0 ? "&" : "").append(part);
          }
        }
      }
      try {
        for (Object value : values) {
          q.append(q.length() > 0 ? "&" : "").append(name).append('=')
            .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        }
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
      query = q.length() > 0 ? q.toString() : null;
      return this;
    }

    @Override
    public URI build(Object... values) {
      return URI.create(query == null ? url : url + "?" + query);
    }

    @Override
    public URI buildFromEncoded(Object... values) {
      return build();
    }

    @Override
    public URI buildFromMap(Map<String, ? extends Object> values) {
      return build();
    }

    @Override
    public URI buildFromEncodedMap(Map<String, ? extends Object> values) {
      return build();
    }

    @Override
    public UriBuilder uri(URI uri) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder scheme(String scheme) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder schemeSpecificPart(String ssp) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder userInfo(String ui) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder host(String host) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder port(int port) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder replacePath(String path) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder path(String path) {
      throw new UnsupportedOperationException();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public UriBuilder path(Class resource) {
      throw new UnsupportedOperationException();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public UriBuilder path(Class resource, String method) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder path(Method method) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder segment(String... segments) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder replaceMatrix(String matrix) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder matrixParam(String name, Object... values) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder replaceMatrixParam(String name, Object... values) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder replaceQuery(String query) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder queryParam(String name, Object... values) {
      throw new UnsupportedOperationException();
    }

    @Override
    public UriBuilder fragment(String fragment) {
      throw new UnsupportedOperationException();
    }
  }
}

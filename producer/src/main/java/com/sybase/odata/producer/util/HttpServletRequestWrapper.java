package com.sybase.odata.producer.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

/**
 * This adapts a servlet request to RequestWrapper by forwarding each call.
 */
public class HttpServletRequestWrapper implements RequestWrapper {
  private HttpServletRequest request;
  private MultivaluedMap<String, String> parameters;

  public HttpServletRequestWrapper(HttpServletRequest request) {
    super();
    this.request = request;
  }

  public int getContentLength() {
    return request.getContentLength();
  }

  public BufferedReader getReader() throws IOException {
    return request.getReader();
  }

  public InputStream getInputStream() throws IOException {
    return request.getInputStream();
  }

  public String getHeader(String name) {
    return request.getHeader(name);
  }

  public String getMethod() {
    return request.getMethod();
  }

  public String getContextPath() {
    return request.getContextPath();
  }

  public String getRequestURL() {
    return request.getRequestURL().toString();
  }

  public String getQueryString() {
    return request.getQueryString();
  }

  public String getScheme() {
    return request.getScheme();
  }

  /**
   * Built from the query string alone: the servlet's own parameter map would read a form-encoded
   * body.
   */
  public MultivaluedMap<String, String> getParameterMap() {
    if (parameters == null) {
      parameters = new MultivaluedMap<String, String>();
      String query = request.getQueryString();
      if (query != null) {
        try {
          for (String part : query.split("&")) {
            if (part.length() > 0) {
              int eq = part.indexOf('=');
              String name = eq < 0 ? part : part.substring(0, eq);
              String value = eq < 0 ? "" : part.substring(eq + 1);
              parameters.add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
          }
        } catch (IOException e) {
          throw new IllegalArgumentException(e);
        }
      }
    }
    return parameters;
  }
}

package com.sybase.odata.producer.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * A request as the handlers see it: a servlet request or one operation of a batch.
 */
public interface RequestWrapper {
  /**
   * @return the length of the body, 0 or less when there is none
   */
  int getContentLength();

  BufferedReader getReader() throws IOException;

  InputStream getInputStream() throws IOException;

  String getHeader(String name);

  String getMethod();

  String getContextPath();

  /**
   * @return the absolute request URL without the query string
   */
  String getRequestURL();

  /**
   * @return the query string, still encoded
   */
  String getQueryString();

  String getScheme();

  /**
   * @return the decoded query options; the body is not read
   */
  MultivaluedMap<String, String> getParameterMap();
}

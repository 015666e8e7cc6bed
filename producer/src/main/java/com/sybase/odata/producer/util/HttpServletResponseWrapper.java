/*
 * Adapts a servlet HttpServletResponse to the ResponseWrapper interface, forwarding each call to
 * the wrapped response.
 */
package com.sybase.odata.producer.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.servlet.http.HttpServletResponse;

public class HttpServletResponseWrapper implements ResponseWrapper {
  private HttpServletResponse response;

  public HttpServletResponseWrapper(HttpServletResponse response) {
    super();
    this.response = response;
  }

  public void setHeader(String name, String value) {
    response.setHeader(name, value);
  }

  public void setContentType(String type) {
    response.setContentType(type);
  }

  public void setCharacterEncoding(String charset) {
    response.setCharacterEncoding(charset);
  }

  /**
   * The servlet container throws IllegalStateException if the response is already committed.
   */
  public void reset() {
    response.reset();
  }

  /**
   * Sends the enum's numeric code, so NOT_FOUND becomes 404.
   */
  public void setStatus(HttpStatus status) {
    response.setStatus(status.getCode());
  }

  public Writer getWriter() throws IOException {
    return response.getWriter();
  }

  public OutputStream getOutputStream() throws IOException {
    return response.getOutputStream();
  }
}

package com.sybase.odata.producer.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * A response as the handlers see it: a servlet response or one operation of a batch.
 */
public interface ResponseWrapper {
  void setHeader(String name, String value);

  void setContentType(String type);

  void setCharacterEncoding(String charset);

  void reset();

  void setStatus(HttpStatus status);

  Writer getWriter() throws IOException;

  OutputStream getOutputStream() throws IOException;
}

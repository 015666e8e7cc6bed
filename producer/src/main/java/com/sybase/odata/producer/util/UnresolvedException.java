package com.sybase.odata.producer.util;

/**
 * An internal error carrying a 40xxx message code; the handlers turn it into an OData error.
 * The message is formatted from the catalog when the exception is created.
 */
public class UnresolvedException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int code;

  public UnresolvedException(int code, Object... args) {
    super(ProducerMessage.message(code, args));
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}

package com.sybase.odata.producer.util;

/**
 * A configuration, model or OSDL error carrying a 50xxx message code. The message is formatted
 * when the exception is created.
 */
public class ConfigException extends Exception {
  private static final long serialVersionUID = 1L;
  private final int code;

  public ConfigException(int code, Object... args) {
    super(ProducerMessage.message(code, args));
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}

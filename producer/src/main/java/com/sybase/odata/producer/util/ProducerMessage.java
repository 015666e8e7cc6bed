package com.sybase.odata.producer.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up and formats the texts of the message catalog ProducerMessages.properties.
 */
public final class ProducerMessage {
  private static final String BUNDLE = "com.sybase.odata.producer.util.ProducerMessages";

  private ProducerMessage() {
  }

  public static String message(int code, Object... args) {
    return message(String.valueOf(code), args);
  }

  /**
   * Never throws: a missing bundle or key gives the key and the arguments.
   */
  public static String message(String key, Object... args) {
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE);
      return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(args);
    } catch (MissingResourceException e) {
      return "[" + key + "] " + Arrays.toString(args);
    }
  }
}

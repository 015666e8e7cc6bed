package com.sybase.odata.producer.util;

/**
 * Builds the query option map of a query string that is already decoded.
 */
public final class URIBuilder {
  private URIBuilder() {
  }

  /**
   * Splits at '&' and each part at its first '='; a part without '=' has the value "".
   */
  public static MultivaluedMap<String, String> buildQueryMap(String query) {
    MultivaluedMap<String, String> map = new MultivaluedMap<String, String>();
    if (query != null) {
      for (String part : query.split("&")) {
        if (part.length() > 0) {
          int eq = part.indexOf('=');
          if (eq < 0) {
            map.add(part, "");
          } else {
            map.add(part.substring(0, eq), part.substring(eq + 1));
          }
        }
      }
    }
    return map;
  }
}

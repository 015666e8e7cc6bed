package com.sybase.odata.producer.util;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers that skip text inside single-quoted OData literals, where '' stands for one
 * quote.
 */
public final class ODataStringUtil {
  private ODataStringUtil() {
  }

  /**
   * Splits at every separator outside quotes. Empty tokens are kept and tokens are not trimmed;
   * an empty or null string gives an empty list.
   */
  public static List<String> tokenize(String s, String separator) {
    List<String> tokens = new ArrayList<String>();
    if (s == null || s.length() == 0) {
      return tokens;
    }
    int start = 0;
    int pos;
    while ((pos = indexOf(s, separator, start)) >= 0) {
      tokens.add(s.substring(start, pos));
      start = pos + separator.length();
    }
    tokens.add(s.substring(start));
    return tokens;
  }

  public static List<String> tokenize(String s, char separator) {
    return tokenize(s, String.valueOf(separator));
  }

  /**
   * @return the first position of what outside quotes, or -1
   */
  public static int indexOf(String s, String what) {
    return indexOf(s, what, 0);
  }

  private static int indexOf(String s, String what, int from) {
    boolean quoted = false;
    for (int i = from; i < s.length(); i++) {
      // A doubled quote inside a literal flips twice, so the literal stays open.
      if (s.charAt(i) == '\'') {
        quoted = !quoted;
      } else if (!quoted && s.startsWith(what, i)) {
        return i;
      }
    }
    return -1;
  }
}

package com.sybase.odata.producer.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces environment variable references, %NAME% or ${NAME}, by their values. Unknown names are
 * left as they are.
 */
public final class EnvVarSubstitution {
  private static final Pattern VAR = Pattern.compile("%([^%\\s]+)%|\\$\\{([^}\\s]+)\\}");

  private EnvVarSubstitution() {
  }

  public static String substitute(String s) {
    if (s == null) {
      return null;
    }
    Matcher m = VAR.matcher(s);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      String value = Fortify.checkedGetenv(m.group(1) != null ? m.group(1) : m.group(2));
      m.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : m.group()));
    }
    m.appendTail(out);
    return out.toString();
  }
}

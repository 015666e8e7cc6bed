package com.sybase.odata.producer.util;

public class CharsetUtil {

  private CharsetUtil() {}

  /**
   * Extract the charset from the given HTTP Content-Type header field value.
   * 
   * @param contentType
   *          HTTP Content-type parameter
   * @return the charset, or ISO-8859-1 if none is given
   */
  public static String getRequestCharset(final String contentType) {
    String encoding = Constants.DEFAULT_HTTP_CHARSET;
    int charsetPos = 0;

    if (contentType != null) {
      // The search runs on a lower-cased copy, but the value is cut from the original string, so
      // the charset keeps the caller's case. For "text/xml; charset=utf-8" the match is at 10, and
      // the value starts at 10 + 8 = 18, giving "utf-8".
      charsetPos = contentType.toLowerCase().indexOf(Constants.HTTP_CHARSET_PARAMETER);
      if (charsetPos >= 0) {
        // A later ';' ends the value, so parameters after the charset are not included in it.
        int trailing = contentType.indexOf(';', charsetPos);
        if (trailing >= 0) {
          encoding =
            contentType.substring(charsetPos + Constants.HTTP_CHARSET_PARAMETER_LENGTH, trailing).trim();
        } else {
          encoding = contentType.substring(charsetPos + Constants.HTTP_CHARSET_PARAMETER_LENGTH).trim();
        }
      }
    }
    else {
      encoding = Constants.DEFAULT_HTTP_CHARSET;
    }
    return encoding;
  }

  /**
   * Extract the charset from the given HTTP Accept-Charset header field value.
   * 
   * @param acceptType
   *          HTTP Accept-Charset parameter
   * @return UTF-8 if accepted or nothing is given, otherwise the first listed charset
   */
  public static String getResponseCharset(final String acceptType) {
    String encoding = null;
    int tailPos = 0;
    if (acceptType == null) {
      encoding = Constants.PRODUCER_DEFAULT_CHARSET;
    } else {
      String charsetString = acceptType.toUpperCase();
      // The header is upper-cased so "utf-8" also matches. Any mention of UTF-8 anywhere in the
      // header selects it, whatever its position or parameters.
      tailPos = charsetString.indexOf(Constants.UTF8);
      if (tailPos >= 0) {
        encoding = Constants.UTF8;
      } else {
        // The text is cut at ';' first, then at ','. For "ISO-8859-5;Q=0.8, UTF-16" this gives
        // "ISO-8859-5". The result stays upper-cased, and an empty header gives an empty string.
        tailPos = charsetString.indexOf(";");
        if (tailPos >= 0) {
          charsetString = charsetString.substring(0, tailPos);
        }
        tailPos = charsetString.indexOf(",");
        if (tailPos >= 0) {
          charsetString = charsetString.substring(0, tailPos);
        }
        encoding = charsetString.trim();
      }
    }
    return encoding;
  }
}

package com.sybase.odata.producer.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class for a segment of a url path of an OData uri
 */
public class ODataPathSegment {

  private String pathSegment;

  private String identifier;

  private String keyPredicate;

  private Map<String, String> keyPredicateMap;

  private boolean hasParen;

  /**
   * @return this path segment ends with empty parentheses "()"
   */
  public boolean hasParen() {
    return hasParen;
  }

  /**
   * Constructor
   * 
   * @param pathSegment
   *          segment of path in an uri from the protocol level
   * @throws UnresolvedException
   *           : unable to parse the url path
   */
  private ODataPathSegment(final String pathSegment) throws UnresolvedException {
    this.pathSegment = pathSegment;
    hasParen = false;
    // A null segment is not parsed, leaving identifier, keyPredicate and keyPredicateMap null.
    if (pathSegment != null) {
      tokenizePathSegment();
      // The key map stays null both without parentheses and with empty "()".
      if (keyPredicate != null) {
        keyPredicateMap = buildKeyPredicateMap(keyPredicate);
      }
    }
  }

  /**
   * @return identifier string
   */
  public String getIdentifier() {
    return identifier;
  }

  /**
   * @return key predicate string
   */
  public String getKeyPredicate() {
    return keyPredicate;
  }

  /**
   * @return key predicate map
   */
  public Map<String, String> getKeyPredicateMap() {
    return keyPredicateMap;
  }

  /**
   * @return original path segment string
   */
  public String getPath() {
    return pathSegment;
  }

  /**
   * Build key predicate map from predicate string
   * 
   * @param predicate
   *          predicate string
   * @return key predicate map
   * @throws UnresolvedException
   */
  public static Map<String, String> buildKeyPredicateMap(
    final String predicate) throws UnresolvedException {

    List<String> list = ODataStringUtil.tokenize(predicate, ',');
    String name = null;
    String value = null;
    int eqlPos = 0;
    final Map<String, String> map = new HashMap<String, String>();

    for (final String sToken : list) {
      eqlPos = ODataStringUtil.indexOf(sToken, "=");
      // This rejects a token whose '=' is first or last, such as "=1" or "Id=". An empty token
      // gives -1 on both sides and is rejected here too.
      if (eqlPos == 0 || eqlPos == sToken.length() - 1) {
        throw new UnresolvedException(
          40005, sToken);
      } else {
        if (eqlPos == -1) { // no "="
          // An unnamed key is allowed only alone. "(5)" passes, while "(5,6)" or "(Id=5,6)" throws
          // 40006.
          if (list.size() == 1) { // a single key value without a name

            name = sToken.trim();
            if (Constants.NULL.equals(name)) {
              throw new UnresolvedException(
                40005, sToken);
            }
            map.put(Constants.UNNAMED_KEY, name);
          } else {
            throw new UnresolvedException(
              40006);
          }
        } else {
          // Only surrounding whitespace is trimmed, so quotes stay in the value: "Name='a'" stores
          // "'a'".
          value = sToken.substring(eqlPos + 1)
            .trim();
          if (Constants.NULL.equals(value)) {
            throw new UnresolvedException(
              40005, sToken);
          } else {
            name = sToken.substring(0, eqlPos)
              .trim();
            // If a name is repeated, the later value replaces the earlier one.
            map.put(name, value);
          }
        }
      }
    }
    return map;
  }

  /**
   * Build ODataPathSegment list from a path string
   * 
   * @param path
   *          path string of the uri
   * @return list of path segments
   * @throws UnresolvedException
   *           : unable to resolve the path string
   */
  public static List<ODataPathSegment> buildPathSegmentList(String path)
    throws UnresolvedException {
    List<ODataPathSegment> list = new LinkedList<ODataPathSegment>();
    List<String> splitPath = null;

    // Remove the first /, as stand alone '/' will be treated as a path segment.
    if (path != null && path.startsWith("/")) {
      if (path.length() > 1) {
        path = path.substring(1);
      } else {
        path = "";
      }
    }

    splitPath = ODataStringUtil.tokenize(path, '/');

    for (String segment : splitPath) {
      list.add(new ODataPathSegment(segment));
    }
    return list;
  }

  private void tokenizePathSegment() throws UnresolvedException {
    // Splitting on '(' turns "Products(1)" into "Products" and "1)". More than one '(' gives more
    // than two parts and is rejected.
    List<String> list = ODataStringUtil.tokenize(pathSegment, '(');
    int pos = 0;
    final int listSize = list.size();

    if (listSize > 2 || listSize < 1) {
      throw new UnresolvedException(
        40004, pathSegment);
    }

    pos = 0;
    identifier = list.get(pos);
    // This rejects segments that start with '(', such as "(1)".
    if (identifier.equals("") || identifier.equals(")")) {
      throw new UnresolvedException(
        40004, pathSegment);
    }

    if (listSize == 2) { // has key predicate
      pos++;
      String predicate = list.get(pos);
      // For "Products()" the second part is just ")". It sets hasParen and leaves no key
      // predicate.
      if (predicate.equals(")")) {
        hasParen = true;
      } else {
        if (!predicate.endsWith(")")) {
          throw new UnresolvedException(
            40004, pathSegment);
        }
        // Only the final ')' is removed, so "1)" becomes "1". Text after the ')', as in "A(1)x",
        // fails the check above.
        keyPredicate = predicate.substring(0, predicate.length() - 1);
      }
    }
  }

}

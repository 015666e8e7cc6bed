package com.sybase.odata.producer.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A map of names to lists of values, in insertion order, such as the query options of a request.
 */
public class MultivaluedMap<K, V> extends LinkedHashMap<K, List<V>> implements
    javax.ws.rs.core.MultivaluedMap<K, V> {
  private static final long serialVersionUID = 1L;

  public void putSingle(K key, V value) {
    List<V> values = new ArrayList<V>(1);
    values.add(value);
    put(key, values);
  }

  public void add(K key, V value) {
    List<V> values = get(key);
    if (values == null) {
      values = new ArrayList<V>(1);
      put(key, values);
    }
    values.add(value);
  }

  /**
   * @return the first value of the name, or null when it has none
   */
  public V getFirst(K key) {
    List<V> values = get(key);
    return (values == null || values.isEmpty()) ? null : values.get(0);
  }
}

package com.sybase.odata.producer.util;

/**
 * One item of $orderby: a property name and its direction.
 */
public class OrderByItem {
  private final String name;
  private final boolean ascending;

  public OrderByItem(String name, boolean ascending) {
    this.name = name;
    this.ascending = ascending;
  }

  public String getName() {
    return name;
  }

  public boolean getAscending() {
    return ascending;
  }
}

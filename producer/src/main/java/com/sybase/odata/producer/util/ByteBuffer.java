package com.sybase.odata.producer.util;

import java.io.ByteArrayOutputStream;

/**
 * A growable byte buffer whose content can be cut short.
 */
public class ByteBuffer extends ByteArrayOutputStream {
  public ByteBuffer(int size) {
    super(size);
  }

  public int getSize() {
    return count;
  }

  /**
   * Truncates the content to n bytes; it never grows.
   */
  public void setSize(int n) {
    count = Math.max(0, Math.min(n, count));
  }
}

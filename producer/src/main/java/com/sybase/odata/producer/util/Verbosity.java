package com.sybase.odata.producer.util;

import java.util.logging.Level;

/**
 * The log levels, from least to most verbose. Each constant holds one fixed Level object, which
 * LogFormatter compares by identity.
 */
public enum Verbosity {
  ERROR(Level.SEVERE),
  WARNING(Level.WARNING),
  INFO(Level.INFO),
  REQUEST(new RequestLevel()),
  DEBUG(Level.FINE);

  private final Level level;

  private Verbosity(Level level) {
    this.level = level;
  }

  public Level getLevel() {
    return level;
  }

  /**
   * Request log lines sit between INFO and DEBUG.
   */
  private static class RequestLevel extends Level {
    private static final long serialVersionUID = 1L;

    RequestLevel() {
      super("REQUEST", 750);
    }
  }
}

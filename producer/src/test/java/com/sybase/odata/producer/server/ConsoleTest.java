/*
 * Opens the console window, attaches its log handler to a new ServerLogger, logs one catalog
 * message and looks for it in the window's text area. On a headless JVM the assumption fails, so
 * JUnit skips the test instead of failing it.
 */
package com.sybase.odata.producer.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.sybase.odata.producer.util.ProducerLogger;
import com.sybase.odata.producer.util.ProducerMessage;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The console window shows what is logged; it needs a display (CI runs it under Xvfb).
 */
public class ConsoleTest {
  /**
   * Searches depth-first for the first JTextArea, descending into nested containers, and returns
   * null when there is none.
   */
  private static JTextArea textArea(Container c) {
    for (Component child : c.getComponents()) {
      if (child instanceof JTextArea) {
        return (JTextArea) child;
      } else if (child instanceof Container && textArea((Container) child) != null) {
        return textArea((Container) child);
      }
    }
    return null;
  }

  @Test
  public void showsALoggedLine() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless());
    Console console = new Console(ProducerMessage.message(10001), false);
    try {
      new ServerLogger().addHandler(console.getLogHandler());
      ProducerLogger.info(10008);
      // An empty task run with invokeAndWait returns only after the tasks queued earlier on the
      // event thread have run, so a text update queued before it is visible.
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
        }
      });
      String text = textArea(console.getContentPane()).getText();
      // The line must show the "I. " marker together with the message text.
      assertTrue(text, text.contains("I. ") && text.contains(ProducerMessage.message(10008)));
    } finally {
      // The window is closed even when the check fails.
      console.close();
    }
  }
}

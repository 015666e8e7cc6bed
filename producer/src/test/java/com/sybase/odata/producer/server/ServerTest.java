/*
 * Starts servers on the sqlanywhere sample and checks the service document and metadata. It also
 * checks the shutdown port, the command line through TestServer.run, model files that limit the
 * service or stop its start, rejected option values, and a request log written to a file. Each
 * started server is killed in finally, so a failed assertion does not leave a process running.
 */
package com.sybase.odata.producer.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.util.ProducerMessage;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's start, its answers at the service root, its stop, and its command line.
 */
public class ServerTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the text to a new file in the temporary folder, which the rule removes after each test,
   * and returns its path.
   */
  private String file(String text) throws Exception {
    File f = tmp.newFile();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
    return f.getPath();
  }

  @Test
  public void servesServiceDocumentAndMetadataUntilShutdown() throws Exception {
    TestServer s = TestServer.start("sqlanywhere");
    try {
      TestServer.Response r = s.get("");
      assertEquals(200, r.status);
      assertTrue(r.body, r.body.contains("<collection href=\"Customers\">"));
      // Events is not in the default service; it appears only when a model names it with a key, as
      // further down.
      assertFalse(r.body, r.body.contains("\"Events\""));
      assertTrue(s.get("?$format=json").body.contains("\"EntitySets\""));
      r = s.get("$metadata");
      // The key lists OrderID before Line.
      assertTrue(r.body, r.body.contains("<EntityType Name=\"OrderItems\"><Key><PropertyRef Name=\"OrderID\"></PropertyRef>"
          + "<PropertyRef Name=\"Line\"></PropertyRef></Key>"));
      assertTrue(r.body, r.body.contains("<Association Name="));

      Socket other = new Socket("127.0.0.1", s.shutdownPort);
      // A wrong word on the shutdown port must be logged while the server keeps running; the sleep
      // gives it time to do so.
      other.getOutputStream().write("shutdowX".getBytes("US-ASCII"));
      other.close();
      Thread.sleep(500);
      assertTrue(s.log().contains(ProducerMessage.message(20002)));
      assertTrue(s.isAlive());
      // A proper stop then ends the process with exit code 0.
      assertEquals(0, s.stop());
      assertTrue(s.log().contains(ProducerMessage.message(10024)));
    } finally {
      s.kill();
    }
  }

  @Test
  public void noArgumentsPrintUsage() throws Exception {
    // Running with no arguments prints the usage text.
    assertTrue(TestServer.run().contains(ProducerMessage.message("USAGE_0")));
  }

  @Test
  public void osdlCheckPrintsWhatDoesNotFit() throws Exception {
    String model = file("service { \"DBA\".\"Customers\"; \"DBA\".\"Nope\"; }");
    // The model names one existing table and one missing table, and the check must report the
    // missing table by owner and name.
    String out = TestServer.run("-osdl", model, "sqlanywhere", "uid=DBA;pwd=sql;eng=demo");
    assertTrue(out, out.contains(ProducerMessage.message(50008, "DBA", "Nope")));
  }

  @Test
  public void modelLimitsTheServiceOrStopsTheStart() throws Exception {
    // The model sets the namespace to Shop and exposes only Customers and Events, giving Events an
    // explicit key.
    String model = file("service namespace \"Shop\" { \"DBA\".\"Customers\"; \"DBA\".\"Events\" keys (\"At\"); }");
    TestServer s = TestServer.start("sqlanywhere", "Model=" + model, "ModelConnectionString=uid=DBA;pwd=sql;eng=demo");
    try {
      String doc = s.get("").body;
      assertTrue(doc, doc.contains("href=\"Events\"") && doc.contains("href=\"Customers\""));
      assertFalse(doc, doc.contains("href=\"Orders\""));
      assertTrue(s.get("$metadata").body.contains("Schema Namespace=\"Shop\""));
      s.stop();
    } finally {
      s.kill();
    }
    String bad = file("service { \"DBA\".\"Nope\"; }");
    try {
      // A model whose only table is missing must stop the start with both messages; kill runs only
      // if the server came up anyway, and the test then fails.
      TestServer.start("sqlanywhere", "Model=" + bad, "ModelConnectionString=uid=DBA;pwd=sql;eng=demo").kill();
      throw new AssertionError("started");
    } catch (IllegalStateException e) {
      assertTrue(e.getMessage(), e.getMessage().contains(ProducerMessage.message(50008, "DBA", "Nope")));
      assertTrue(e.getMessage(), e.getMessage().contains(ProducerMessage.message(50020)));
    }
  }

  @Test
  public void badOptionValuesStopTheStart() throws Exception {
    // Each row holds the option, then the name and the value that the error message must echo.
    String[][] cases = { {"LogVerbosity=7", "LogVerbosity", "7"}, {"ServerPort=http", "ServerPort", "http"},
        {"ReadOnly=maybe", "ReadOnly", "maybe"} };
    for (String[] c : cases) {
      try {
        TestServer.start("sqlanywhere", c[0]).kill();
        throw new AssertionError("started with " + c[0]);
      } catch (IllegalStateException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(ProducerMessage.message(50001, c[1], c[2])));
      }
    }
  }

  @Test
  public void requestLogGoesToTheLogFile() throws Exception {
    File log = tmp.newFile();
    // With QuietConsole, log lines go to the file only, which is why s.log() must stay empty
    // below.
    TestServer s = TestServer.start("sqlanywhere", "LogVerbosity=3", "QuietConsole=true", "LogFile=" + log.getPath());
    try {
      assertEquals(200, s.get("Customers(1)").status);
      s.stop();
      String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
      // The request appears as an access log line with its method, path, HTTP/1.0 and status 200.
      assertTrue(text, text.contains("\"GET /odata/Customers(1) HTTP/1.0\" 200 "));
      assertTrue(text, text.contains(ProducerMessage.message(10003, log.getPath())));
      assertEquals("", s.log());
    } finally {
      s.kill();
    }
  }
}

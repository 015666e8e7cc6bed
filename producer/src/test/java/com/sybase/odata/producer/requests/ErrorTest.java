/*
 * Checks that request failures come back as OData error bodies in XML or JSON, sent through the
 * shared per-product server. assertError rebuilds the expected text with ProducerMessage from the
 * same code and arguments, so the test follows any change to the catalog wording. The cases cover
 * unknown resources, missing keys, a malformed filter, version headers and constraint violations
 * on insert. A database failure with no mapping must answer 500 and log the path of a dump file,
 * which the test reads and then deletes.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.util.ProducerMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Errors as OData error bodies in the request's format, with the catalog's text; an unexpected
 * failure as 500 with an exception dump file.
 */
public class ErrorTest extends ProductTest {
  public ErrorTest(String product) throws Exception {
    super(product);
  }

  /** asserts an error response with this status and the catalog text of this code, in XML or JSON */
  private static void assertError(TestServer.Response r, int status, int code, boolean json, Object... args) {
    // The status is checked first, and the whole response is the failure message, so a wrong
    // status shows the body that came with it.
    assertEquals(r.toString(), status, r.status);
    // The arguments fill the catalog text's placeholders, and they mirror what the request sent:
    // for "Nope" the text must name "Nope".
    String text = ProducerMessage.message(code, args);
    if (json) {
      // Matches the JSON writer's layout exactly, with a space on each side of the colon; a change
      // in that spacing fails this check.
      assertTrue(r.toString(), r.headers.get("content-type").startsWith("application/json")
          && r.body.contains("\"code\" : \"" + code + "\"") && r.body.contains("\"value\" : \"" + text + "\""));
    } else {
      // The code and message elements must be adjacent and the message must carry lang="en-US".
      assertTrue(r.toString(), r.headers.get("content-type").startsWith("application/xml")
          && r.body.contains("<code>" + code + "</code><message lang=\"en-US\">" + text + "</message>"));
    }
  }

  /**
   * The error format follows $format, not the payload's JSON content type: the insert without
   * $format below expects an XML error.
   */
  private TestServer.Response post(String path, String json) throws Exception {
    return s.send("POST", path, s.admin, json, "Content-Type: application/json");
  }

  @Test
  public void requestErrorsInXmlAndJson() throws Exception {
    assertError(s.get("Nope"), 404, 30028, false, "Nope");
    assertError(s.get("Nope?$format=json"), 404, 30028, true, "Nope");
    assertError(s.get("Customers(99)"), 404, 30010, false);
    assertError(s.get("Customers(99)?$format=json"), 404, 30010, true);
    // The filter ends right after "eq", so it cannot be parsed.
    assertError(s.get("Customers?$filter=Name%20eq"), 400, 30104, false);
    assertError(s.get("Customers?$filter=Name%20eq&$format=json"), 400, 30104, true);
  }

  @Test
  public void versionHeaders() throws Exception {
    String value = "Customers(1)/Name/$value";
    // A maximum of 3.0 with a ";NetFx" suffix is accepted, and the response still declares version
    // 2.0.
    TestServer.Response r = s.send("GET", value, s.admin, null, "MaxDataServiceVersion: 3.0;NetFx");
    assertEquals(r.toString(), "Alfreds", r.body);
    assertEquals("2.0", r.headers.get("dataserviceversion"));
    assertError(s.send("GET", value, s.admin, null, "DataServiceVersion: 3.0"), 400, 30143, false, "3.0");
    assertError(s.send("GET", value, s.admin, null, "MinDataServiceVersion: 3.0"), 400, 30044, false, "3.0");
    // A minimum above the range and a maximum below it give the same code, each echoing its own
    // value.
    assertError(s.send("GET", value, s.admin, null, "MaxDataServiceVersion: 1.0"), 400, 30044, false, "1.0");
    // A value that is not a version gives a different code whose arguments are the value and the
    // header name.
    assertError(s.send("GET", value, s.admin, null, "MaxDataServiceVersion: two"), 400, 30045, false, "two",
        "MaxDataServiceVersion");
  }

  @Test
  public void constraintViolationsOnInsert() throws Exception {
    // ID 1 already exists in the sample, so this insert repeats a key.
    assertError(post("Customers?$format=json", "{\"ID\":1,\"Name\":\"Twice\"}"), 400, 30063, true);
    assertError(post("OrderItems?$format=json", "{\"OrderID\":99,\"Line\":1}"), 400, 30127, true);
    assertError(post("Orders?$format=json", "{\"FK_Orders_Customers\":{\"__metadata\":{\"uri\":\"Customers(99)\"}}}"),
        400, 30054, true);
    assertError(post("Customers", "{\"ID\":400}"), 400, 30124, false);
    // new char[41] holds 41 NUL characters, and replace turns them into a 41-character name of
    // 'x'.
    assertError(post("Customers?$format=json", "{\"ID\":401,\"Name\":\"" + new String(new char[41]).replace('\0', 'x')
        + "\"}"), 400, 30126, true);
    // The rejected insert left no row behind.
    assertEquals(404, s.get("Customers(401)").status);
  }

  @Test
  public void unexpectedFailureGives500AndADumpFile() throws Exception {
    // a database error that no interpreter maps: division by zero for the row with ID 1
    assertError(s.get("Customers?$filter=ID%20div%20(ID%20sub%201)%20eq%201&$format=json"), 500, 30000, true);
    // Gives the server time to write the log line before the log is read.
    Thread.sleep(200);
    // The catalog text is formatted with a capturing group in place of its argument, so group 1 of
    // the match is the dump file's path.
    Matcher m = Pattern.compile(ProducerMessage.message(30121, "(\\S+)")).matcher(s.log());
    assertTrue(s.log(), m.find());
    File dump = new File(m.group(1));
    try {
      String text = new String(Files.readAllBytes(dump.toPath()), "UTF-8");
      // The dump must contain the exception's class name and at least one stack frame from the
      // producer's packages.
      assertTrue(text, text.contains("UnresolvedException") && text.contains("at com.sybase.odata.producer."));
    } finally {
      // The dump is deleted even when the check above fails.
      dump.delete();
    }
  }
}

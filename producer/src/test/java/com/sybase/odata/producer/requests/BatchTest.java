/*
 * Builds multipart $batch bodies by hand and posts them as the admin user. op builds one
 * application/http part, changeSet wraps parts in an inner multipart with the boundary cs, and
 * batch joins the top-level parts with the boundary b, checks for a 202 reply and returns its body
 * for the tests to split. The tests cover a query, a change set whose later operations refer to an
 * earlier one by Content-ID, and a change set whose last insert fails and takes the earlier
 * inserts down with it.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.util.ProducerMessage;

import org.junit.Test;

/**
 * $batch on each product's sample database: query operations and change sets with Content-ID
 * references, and a failing change set rolled back as one.
 */
public class BatchTest extends ProductTest {
  public BatchTest(String product) throws Exception {
    super(product);
  }

  /** one operation of a batch: a request line, a Content-ID (or null) and a JSON body (or null) */
  private static String op(String line, String contentId, String json) {
    // With no body, the request line is followed by an empty line; with one, a JSON content type
    // and the body follow. CRLF line ends are used throughout, as multipart framing expects.
    return "Content-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n"
        + (contentId == null ? "" : "Content-ID: " + contentId + "\r\n") + "\r\n" + line + " HTTP/1.1\r\n"
        + (json == null ? "\r\n" : "Content-Type: application/json\r\n\r\n" + json) + "\r\n";
  }

  private static String changeSet(String... ops) {
    StringBuilder b = new StringBuilder("Content-Type: multipart/mixed; boundary=cs\r\n\r\n");
    for (String o : ops) {
      b.append("--cs\r\n").append(o);
    }
    return b.append("--cs--\r\n").toString();
  }

  /** sends the parts as one batch and returns the response, which must be 202 */
  private String batch(String... parts) throws Exception {
    StringBuilder b = new StringBuilder();
    for (String p : parts) {
      b.append("--b\r\n").append(p);
    }
    TestServer.Response r = s.send("POST", "$batch", s.admin, b.append("--b--\r\n").toString(),
        "Content-Type: multipart/mixed; boundary=b");
    assertEquals(r.toString(), 202, r.status);
    assertTrue(r.toString(), r.headers.get("content-type").startsWith("multipart/mixed; boundary=batch_"));
    return r.body;
  }

  @Test
  public void queriesAndChangeSetWithContentIdReferences() throws Exception {
    String body = batch(op("GET Customers(1)?$format=json", null, null),
        changeSet(op("POST Customers", "1", "{\"ID\":300,\"Name\":\"Batch\"}"),
            op("POST $1/Orders", "2", "{\"Note\":\"nav\"}"),
            op("POST Orders?$format=json", null, "{\"FK_Orders_Customers\":{\"__metadata\":{\"uri\":\"$1\"}}}")),
        op("GET Customers(300)/Orders/$count", null, null));
    // The body opens with a boundary that has no CRLF in front of it, so the split gives four
    // pieces: the first query, the change set, the count query, and the closing delimiter.
    String[] parts = body.split("\r\n--batch_");
    assertEquals(body, 4, parts.length);
    assertTrue(parts[0], parts[0].contains("HTTP/1.1 200 ") && parts[0].contains("\"Name\" : \"Alfreds\""));
    // Splitting on the 201 status line and subtracting one counts its occurrences: three means all
    // three inserts ran.
    assertEquals(parts[1], 3, parts[1].split("HTTP/1.1 201 ").length - 1);
    // $1 resolved to the new customer 300, and the insert with Content-ID 2 ran through that
    // customer's Orders.
    assertTrue(parts[1], parts[1].contains("Content-ID: 2\r\n") && parts[1].contains("Location: http://localhost:"
        + s.port + "/odata/Customers(300)\r\n") && parts[1].contains("<d:Note>nav</d:Note>"));
    // The count after the change set is 2: one order was inserted through $1/Orders and one was
    // linked by the uri $1.
    assertTrue(parts[2], parts[2].contains("HTTP/1.1 200 ") && parts[2].contains("\r\n\r\n2"));
  }

  @Test
  public void failingChangeSetIsRolledBackAsOne() throws Exception {
    String body = batch(changeSet(op("POST Customers", "1", "{\"ID\":310,\"Name\":\"Gone\"}"),
        op("POST $1/Orders", null, "{\"Note\":\"gone\"}"),
        op("POST Customers?$format=json", null, "{\"ID\":1,\"Name\":\"Twice\"}")),
        op("GET Customers(310)", null, null));
    // The third insert reuses the existing ID 1, so it fails with message 30063.
    assertTrue(body, body.contains("HTTP/1.1 400 ") && body.contains(ProducerMessage.message(30063)));
    // No 201 appears, and customer 310 is missing both inside the batch and afterward, so the
    // first two inserts were undone with the failing one.
    assertFalse(body, body.contains("HTTP/1.1 201 "));
    assertTrue(body, body.contains("HTTP/1.1 404 "));
    assertEquals(404, s.get("Customers(310)").status);
  }
}

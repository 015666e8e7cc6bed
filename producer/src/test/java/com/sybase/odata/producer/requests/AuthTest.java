/*
 * Runs against a server started with Authentication=database and sends requests carrying Basic
 * credentials written as user:password. A database user sees, queries and inserts only into the
 * tables it may use, while the same paths through s.get still answer. Wrong or missing credentials
 * get 401 with a Basic challenge and message 30009.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.util.ProducerMessage;

import org.junit.Test;

/**
 * Authentication=database: the Basic credentials of a database user log in, and the service shows
 * what that user may see.
 */
public class AuthTest extends ProductTest {
  public AuthTest(String product) throws Exception {
    super(product, "Authentication=database");
  }

  @Test
  public void usersSeeWhatTheyMay() throws Exception {
    String doc = s.send("GET", "", "guest:guest", null).body;
    assertTrue(doc, doc.contains("href=\"Products\"") && doc.contains("href=\"Notes\""));
    assertFalse(doc, doc.contains("href=\"Customers\""));
    TestServer.Response r = s.send("GET", "Products?$format=json", "guest:guest", null);
    assertTrue(r.toString(), r.status == 200 && r.body.contains("\"Code\" : \"A-1"));
    // A table hidden from the user answers 404 rather than 403, while the same path through s.get
    // answers 200.
    assertEquals(404, s.send("GET", "Customers", "guest:guest", null).status);
    assertEquals(200, s.get("Customers").status);

    r = s.send("POST", "Notes", "guest:guest", "{\"ID\":7,\"Text\":\"mine\"}", "Content-Type: application/json");
    assertEquals(r.toString(), 201, r.status);
    // Reading the new note's Text as $value under the same login shows that the insert went in as
    // that user.
    assertEquals("mine", s.send("GET", "Notes(7)/Text/$value", "guest:guest", null).body);
  }

  @Test
  public void wrongOrNoCredentialsGet401WithAChallenge() throws Exception {
    // A wrong password and a null login have to get the same 401, challenge and message.
    for (String login : new String[] { "guest:wrong", null }) {
      TestServer.Response r = s.send("GET", "Products?$format=json", login, null);
      assertEquals(r.toString(), 401, r.status);
      assertTrue(r.toString(), r.headers.get("www-authenticate").toLowerCase().startsWith("basic realm="));
      assertTrue(r.body, r.body.contains("\"value\" : \"" + ProducerMessage.message(30009) + "\""));
    }
  }
}

/*
 * Updates customers through PUT, MERGE and PATCH, through the same verbs tunnelled in a POST with
 * an X-HTTP-METHOD header, and through a single property, a raw $value and a $links target, then
 * reads back JSON to see the effect. Each test first creates its own customer with a distinct ID,
 * so no test depends on another's changes. change asserts 204 for every update, and customer
 * asserts 201.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;

import org.junit.Test;

/**
 * PUT, MERGE and PATCH on each product's sample database, also tunnelled through POST; a
 * property, a $value and a link.
 */
public class ChangeTest extends ProductTest {
  public ChangeTest(String product) throws Exception {
    super(product);
  }

  /** sends a change that must answer 204 */
  private void change(String method, String path, String contentType, String body, String... headers)
      throws Exception {
    // The content type goes first and the extra headers are copied in after it, so h needs one
    // slot more than headers.
    String[] h = new String[headers.length + 1];
    h[0] = "Content-Type: " + contentType;
    System.arraycopy(headers, 0, h, 1, headers.length);
    TestServer.Response r = s.send(method, path, s.admin, body, h);
    assertEquals(method + " " + path + ": " + r, 204, r.status);
  }

  /** a new customer with a city and a balance */
  private void customer(int id) throws Exception {
    TestServer.Response r = s.send("POST", "Customers", s.admin,
        "{\"ID\":" + id + ",\"Name\":\"C" + id + "\",\"City\":\"Rome\",\"Balance\":\"5.00\"}",
        "Content-Type: application/json");
    assertEquals(r.toString(), 201, r.status);
  }

  private String json(String path) throws Exception {
    return s.get(path + "?$format=json").body;
  }

  @Test
  public void replaceMergeAndPatch() throws Exception {
    customer(200);
    change("PUT", "Customers(200)", "application/atom+xml", "<entry xmlns=\"http://www.w3.org/2005/Atom\""
        + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\""
        + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"><title/><author><name/></author>"
        + "<updated>2020-01-01T00:00:00Z</updated><content type=\"application/xml\"><m:properties>"
        + "<d:Name>Put</d:Name></m:properties></content></entry>");
    String c = json("Customers(200)");
    // PUT replaces the whole entry: City, left out, becomes null, and Balance, left out, falls
    // back to 0.00 instead of keeping 5.00.
    assertTrue(c, c.contains("\"Name\" : \"Put\", \"City\" : null, \"Balance\" : \"0.00\""));

    change("MERGE", "Customers(200)", "application/json", "{\"City\":\"Merge\"}");
    change("PATCH", "Customers(200)", "application/json", "{\"Balance\":\"7.50\"}");
    c = json("Customers(200)");
    // MERGE and PATCH change only the property they send, so Name stays Put and the earlier change
    // to City survives.
    assertTrue(c, c.contains("\"Name\" : \"Put\", \"City\" : \"Merge\", \"Balance\" : \"7.50\""));
    // Merging into a customer that does not exist answers 404.
    assertEquals(404, s.send("MERGE", "Customers(9)", s.admin, "{\"City\":\"x\"}", "Content-Type: application/json").status);
  }

  @Test
  public void tunnelledThroughPost() throws Exception {
    customer(201);
    change("POST", "Customers(201)", "application/json", "{\"Name\":\"Put\"}", "X-HTTP-METHOD: PUT");
    change("POST", "Customers(201)", "application/json", "{\"City\":\"Merge\"}", "X-HTTP-METHOD: MERGE");
    // The tunnelled verb is accepted in lower case too.
    change("POST", "Customers(201)", "application/json", "{\"Balance\":\"7.50\"}", "X-HTTP-METHOD: patch");
    String c = json("Customers(201)");
    assertTrue(c, c.contains("\"Name\" : \"Put\", \"City\" : \"Merge\", \"Balance\" : \"7.50\""));
  }

  @Test
  public void propertyValueAndLink() throws Exception {
    customer(202);
    // A property PUT takes either a JSON object keyed by the property name or an XML element in
    // the data services namespace.
    change("PUT", "Customers(202)/City", "application/json", "{\"City\":\"Json\"}");
    assertTrue(json("Customers(202)/City").contains("\"City\" : \"Json\""));
    change("PUT", "Customers(202)/City", "application/xml",
        "<City xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">Xml</City>");
    assertTrue(json("Customers(202)/City").contains("\"City\" : \"Xml\""));
    // $value takes the bare text, with no wrapper.
    change("PUT", "Customers(202)/Balance/$value", "text/plain", "12.34");
    assertEquals("12.34", s.get("Customers(202)/Balance/$value").body);

    // Cutting root off the new order's Location gives a relative path, to which the link segment
    // is appended.
    String link = s.send("POST", "Customers(202)/Orders", s.admin, "{}", "Content-Type: application/json")
        .headers.get("location").substring(root.length()) + "/$links/FK_Orders_Customers";
    // A link PUT moves the order to another customer, and the link read back names the new target.
    change("PUT", link, "application/json", "{\"uri\":\"" + root + "Customers(1)\"}");
    assertTrue(json(link).contains(root + "Customers(1)"));
    change("PUT", link, "application/xml",
        "<uri xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">" + root + "Customers(2)</uri>");
    assertTrue(json(link).contains(root + "Customers(2)"));
  }
}

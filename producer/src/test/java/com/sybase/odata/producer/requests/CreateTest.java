/*
 * Creates customers and orders with POST in Atom and JSON, then checks the 201 responses, the
 * Location header and what reading back shows. create asserts 201 and that the body holds each
 * expected fragment, then returns the absolute Location, which the tests turn into a relative path
 * by removing root. Orders are tied to customers through FK_Orders_Customers in three ways: in the
 * body, through a navigation path, or by POSTing to $links.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;

import org.junit.Test;

/**
 * POST on each product's sample database: entries in Atom and JSON with the values the database
 * fills in, an entry through a navigation property, and a link to $links.
 */
public class CreateTest extends ProductTest {
  public CreateTest(String product) throws Exception {
    super(product);
  }

  /** POSTs a body that must be created; returns the Location, after checking the response */
  private String create(String path, String contentType, String body, String... expected) throws Exception {
    TestServer.Response r = s.send("POST", path, s.admin, body, "Content-Type: " + contentType);
    assertEquals(r.toString(), 201, r.status);
    for (String e : expected) {
      assertTrue(r.toString(), r.body.contains(e));
    }
    return r.headers.get("location");
  }

  private String json(String path) throws Exception {
    return s.get(path + "?$format=json").body;
  }

  @Test
  public void entriesInAtomAndJson() throws Exception {
    String atom = "<entry xmlns=\"http://www.w3.org/2005/Atom\""
        + " xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\""
        + " xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"><title/><author><name/></author>"
        + "<updated>2020-01-01T00:00:00Z</updated><content type=\"application/xml\"><m:properties>"
        + "<d:ID m:type=\"Edm.Int32\">100</d:ID><d:Name>Atom</d:Name></m:properties></content></entry>";
    // Balance is not sent, yet the response carries 0.00, a value the database fills in.
    String location = create("Customers", "application/atom+xml", atom, "<d:Name>Atom</d:Name>",
        "<d:Balance m:type=\"Edm.Decimal\">0.00</d:Balance>");
    assertEquals(root + "Customers(100)", location);

    location = create("Orders?$format=json", "application/json",
        "{\"Note\":\"json\",\"FK_Orders_Customers\":{\"__metadata\":{\"uri\":\"Customers(100)\"}}}", "\"Note\" : \"json\"");
    assertTrue(location, location.startsWith(root + "Orders("));
    // For a Location ending in Orders(n), the text between the last ( and the final character is
    // n, the key the database generated.
    String id = location.substring(location.lastIndexOf('(') + 1, location.length() - 1);
    assertTrue(id, Integer.parseInt(id) > 2);
    String order = json(location.substring(root.length()));
    assertTrue(order, order.contains("\"ID\" : " + id));
    assertTrue(json("Customers(100)/Orders").contains(location));
  }

  @Test
  public void entryThroughNavigationProperty() throws Exception {
    // The order is tied to customer 2 by the path alone, and with no $format the response is in
    // Atom, hence the d:Note check.
    String location = create("Customers(2)/Orders", "application/json", "{\"Note\":\"nav\"}", "<d:Note>nav</d:Note>");
    String order = location.substring(root.length());
    assertTrue(json(order + "/$links/FK_Orders_Customers").contains(root + "Customers(2)"));
    // Posting under a customer that does not exist answers 404.
    assertEquals(404, s.send("POST", "Customers(9)/Orders", s.admin, "{\"Note\":\"x\"}",
        "Content-Type: application/json").status);
  }

  @Test
  public void linkToLinks() throws Exception {
    create("Customers", "application/json", "{\"ID\":101,\"Name\":\"Link\"}");
    String order = create("Orders", "application/json",
        "{\"FK_Orders_Customers\":{\"__metadata\":{\"uri\":\"Customers(2)\"}}}").substring(root.length());
    // POSTing the order's uri to this $links path moves the order from customer 2 to customer 101;
    // the XML form below moves it back.
    TestServer.Response r = s.send("POST", "Customers(101)/$links/Orders", s.admin,
        "{\"uri\":\"" + root + order + "\"}", "Content-Type: application/json");
    assertEquals(r.toString(), 204, r.status);
    assertTrue(json(order + "/$links/FK_Orders_Customers").contains(root + "Customers(101)"));
    r = s.send("POST", "Customers(2)/$links/Orders", s.admin,
        "<uri xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices\">" + root + order + "</uri>",
        "Content-Type: application/xml");
    assertEquals(r.toString(), 204, r.status);
    assertTrue(json(order + "/$links/FK_Orders_Customers").contains(root + "Customers(2)"));
  }
}

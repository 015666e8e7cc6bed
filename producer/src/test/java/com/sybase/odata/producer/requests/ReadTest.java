/*
 * Sends GETs to each product's server for entity sets, single entities, navigation, properties,
 * $value, $count and $links. body asserts a 200 status and the expected content type for each one.
 * Atom and XML responses are checked against the JSON form of the same resource. Ids and uris must
 * be absolute under root, and missing or partial keys must give 404 or 400.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;

import org.junit.Test;

/**
 * Reads over HTTP on each product's sample database: entity sets, entities by key, navigation,
 * properties, $value, $count and $links, in Atom (or XML) and JSON.
 */
public class ReadTest extends ProductTest {
  public ReadTest(String product) throws Exception {
    super(product);
  }

  /** the body of a GET that must answer 200 with this content type */
  private String body(String path, String contentType) throws Exception {
    TestServer.Response r = s.get(path);
    assertEquals(r.toString(), 200, r.status);
    // The content type is compared only by prefix, so any parameters after it do not matter.
    assertTrue(r.toString(), r.headers.get("content-type").startsWith(contentType));
    return r.body;
  }

  @Test
  public void entitySetAndEntitiesByKey() throws Exception {
    String feed = body("Customers", "application/atom+xml");
    // Entry ids are absolute URIs under the service root.
    assertTrue(feed, feed.contains("<id>" + root + "Customers(1)</id>") && feed.contains("<id>" + root + "Customers(2)</id>"));
    String json = body("Customers?$format=json", "application/json");
    assertTrue(json, json.contains("\"results\"") && json.contains("\"Name\" : \"Bob\""));

    String entry = body("Customers(1)", "application/atom+xml");
    assertTrue(entry, entry.contains("<d:Name>Alfreds</d:Name>") && !entry.contains("Bob"));
    json = body("Customers(1)?$format=json", "application/json");
    assertTrue(json, json.contains("\"uri\" : \"" + root + "Customers(1)\"") && json.contains("\"City\" : \"Berlin\""));

    // A compound key works in either order: OrderID=1,Line=2 here and Line=1,OrderID=1 below. Line
    // is typed Edm.Int16 and Qty Edm.Int32.
    entry = body("OrderItems(OrderID=1,Line=2)", "application/atom+xml");
    assertTrue(entry, entry.contains("<d:Line m:type=\"Edm.Int16\">2</d:Line><d:Qty m:type=\"Edm.Int32\">7</d:Qty>"));
    json = body("OrderItems(Line=1,OrderID=1)?$format=json", "application/json");
    assertTrue(json, json.contains("\"Qty\" : 5"));

    assertEquals(404, s.get("Customers(9)").status);
    // A compound key given only in part is a bad request, not a missing entity.
    assertEquals(400, s.get("OrderItems(OrderID=1)").status);
  }

  @Test
  public void navigationToOneAndToMany() throws Exception {
    String entry = body("Orders(2)/FK_Orders_Customers", "application/atom+xml");
    assertTrue(entry, entry.contains("<entry ") && entry.contains("<d:Name>Bob</d:Name>"));
    String json = body("Orders(2)/FK_Orders_Customers?$format=json", "application/json");
    // A to-one navigation in JSON is a single object, not a "results" array.
    assertTrue(json, json.contains("\"Name\" : \"Bob\"") && !json.contains("results"));

    String feed = body("Orders(1)/OrderItems", "application/atom+xml");
    assertTrue(feed, feed.contains("<feed ") && feed.contains(">5</d:Qty>") && feed.contains(">7</d:Qty>"));
    json = body("Customers(1)/Orders?$format=json", "application/json");
    assertTrue(json, json.contains("\"results\"") && json.contains("\"uri\" : \"" + root + "Orders(1)\"")
        && !json.contains("Orders(2)\""));

    assertEquals(404, s.get("Customers(9)/Orders").status);
    // The navigation from an existing item with no shipments answers 204 with no body, while a
    // missing source entity gives 404.
    assertEquals(204, s.get("OrderItems(OrderID=1,Line=2)/Shipments").status);
  }

  @Test
  public void propertyValueAndCount() throws Exception {
    // A single property comes back as an XML element, not as Atom.
    String xml = body("Customers(2)/City", "application/xml");
    assertTrue(xml, xml.endsWith(">Paris</d:City>"));
    String json = body("Customers(2)/City?$format=json", "application/json");
    assertTrue(json, json.contains("\"City\" : \"Paris\""));
    // $value returns the raw text with no markup.
    assertEquals("Bob", body("Customers(2)/Name/$value", "text/plain"));
    assertEquals("7", body("OrderItems(OrderID=1,Line=2)/Qty/$value", "text/plain"));

    assertEquals("2", body("Customers/$count", "text/plain"));
    assertEquals("2", body("Orders(1)/OrderItems/$count", "text/plain"));
    // $count applies the filter, so only customer 2 is counted.
    assertEquals("1", body("Customers/$count?$filter=ID%20gt%201", "text/plain"));
  }

  @Test
  public void linksToOneAndToMany() throws Exception {
    String xml = body("Orders(2)/$links/FK_Orders_Customers", "application/xml");
    assertTrue(xml, xml.contains("<uri ") && xml.endsWith(">" + root + "Customers(2)</uri>"));
    String json = body("Orders(2)/$links/FK_Orders_Customers?$format=json", "application/json");
    assertTrue(json, json.contains("\"uri\" : \"" + root + "Customers(2)\"") && !json.contains("results"));

    xml = body("Orders(1)/$links/OrderItems", "application/xml");
    // Two link uris split the body into 3 pieces.
    assertTrue(xml, xml.contains("<links ") && xml.split("<uri>" + root + "OrderItems\\(").length == 3);
    json = body("Customers(1)/$links/Orders?$format=json", "application/json");
    assertTrue(json, json.contains("\"results\"") && json.contains("\"uri\" : \"" + root + "Orders(1)\""));
    assertFalse(json, json.contains("Orders(2)"));

    // For the same item, $links on the shipments navigation answers 404 where the navigation
    // itself answered 204.
    assertEquals(404, s.get("OrderItems(OrderID=1,Line=2)/$links/Shipments").status);
  }
}

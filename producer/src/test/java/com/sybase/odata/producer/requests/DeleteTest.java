/*
 * Deletes an entity, a property value and a link on the sample database, then checks the status
 * codes and what remains. delete sends DELETE when it is given no headers, and otherwise a POST
 * carrying them, which is how the tunnelled X-HTTP-METHOD case is sent.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;

import org.junit.Test;

/**
 * DELETE on each product's sample database: an entity, a property's $value and a link.
 */
public class DeleteTest extends ProductTest {
  public DeleteTest(String product) throws Exception {
    super(product);
  }

  private void create(String path, String json) throws Exception {
    TestServer.Response r = s.send("POST", path, s.admin, json, "Content-Type: application/json");
    assertEquals(r.toString(), 201, r.status);
  }

  private int delete(String path, String... headers) throws Exception {
    return s.send(headers.length == 0 ? "DELETE" : "POST", path, s.admin, null, headers).status;
  }

  @Test
  public void entity() throws Exception {
    create("Customers", "{\"ID\":300,\"Name\":\"Del\"}");
    create("Customers", "{\"ID\":301,\"Name\":\"Tunnel\"}");
    assertEquals(204, delete("Customers(300)"));
    assertEquals(404, s.get("Customers(300)").status);
    // A second DELETE of the same entity answers 404.
    assertEquals(404, delete("Customers(300)"));
    assertEquals(204, delete("Customers(301)", "X-HTTP-METHOD: DELETE"));
    assertEquals(404, s.get("Customers(301)").status);
    // Orders refer to customer 1
    assertEquals(400, delete("Customers(1)"));
  }

  @Test
  public void propertyValue() throws Exception {
    create("Customers", "{\"ID\":302,\"Name\":\"Value\",\"City\":\"Rome\"}");
    // Deleting a $value sets the property to null and leaves the entity in place.
    assertEquals(204, delete("Customers(302)/City/$value"));
    String json = s.get("Customers(302)?$format=json").body;
    assertTrue(json, json.contains("\"Name\" : \"Value\", \"City\" : null"));
  }

  @Test
  public void link() throws Exception {
    create("Orders(1)/OrderItems", "{\"Line\":30}");
    // The shipment is tied to the new order item through that item's composite key,
    // OrderID=1,Line=30.
    create("Shipments", "{\"ShipID\":30,\"FK_Ship_Items\":{\"__metadata\":{\"uri\":\"OrderItems(OrderID=1,Line=30)\"}}}");
    assertEquals(200, s.get("Shipments(30)/$links/FK_Ship_Items").status);
    assertEquals(204, delete("Shipments(30)/$links/FK_Ship_Items"));
    assertEquals(404, s.get("Shipments(30)/$links/FK_Ship_Items").status);
    // Removing the link leaves the shipment itself in place.
    assertEquals(200, s.get("Shipments(30)").status);
  }
}

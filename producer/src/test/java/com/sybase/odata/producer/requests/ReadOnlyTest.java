/*
 * Starts each product's server with ReadOnly=true and sends one of each kind of write. These are
 * an insert, a replace, a merge, deletes of an entity and of a property value, and adding,
 * replacing and deleting links. Every write must answer 403 with the catalog text, and afterwards
 * reads of the same resources must succeed and show the sample data unchanged.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;
import com.sybase.odata.producer.util.ProducerMessage;

import org.junit.Test;

/**
 * ReadOnly=true: every kind of change is refused with 403, and reads still work.
 */
public class ReadOnlyTest extends ProductTest {
  public ReadOnlyTest(String product) throws Exception {
    super(product, "ReadOnly=true");
  }

  @Test
  public void writesGet403AndReadsWork() throws Exception {
    String link = "{\"uri\":\"http://localhost:" + s.port + "/odata/Customers(2)\"}";
    // Each row holds the method, the path and the JSON body, or null when there is none.
    String[][] writes = { { "POST", "Customers", "{\"ID\":9,\"Name\":\"New\"}" },
        { "PUT", "Customers(2)", "{\"ID\":2,\"Name\":\"Put\"}" }, { "MERGE", "Customers(2)", "{\"Name\":\"Merge\"}" },
        { "DELETE", "Shipments(1)", null }, { "DELETE", "Customers(2)/City/$value", null },
        { "POST", "Customers(2)/$links/Orders", "{\"uri\":\"http://localhost:" + s.port + "/odata/Orders(1)\"}" },
        { "PUT", "Orders(1)/$links/FK_Orders_Customers", link }, { "DELETE", "Shipments(1)/$links/FK_Ship_Items", null } };
    for (String[] w : writes) {
      TestServer.Response r = s.send(w[0], w[1], s.admin, w[2], "Content-Type: application/json");
      assertEquals(w[0] + " " + w[1] + ": " + r, 403, r.status);
      assertTrue(r.body, r.body.contains(ProducerMessage.message(30088)));
    }
    TestServer.Response r = s.get("Customers(2)?$format=json");
    assertEquals(r.toString(), 200, r.status);
    // Customer 2 still has its sample name and city after the refused PUT and MERGE.
    assertTrue(r.body, r.body.contains("\"Name\" : \"Bob\", \"City\" : \"Paris\""));
    assertEquals(200, s.get("Shipments(1)").status);
    // The order's link still points to Customers(1) after the refused PUT that targeted
    // Customers(2).
    assertTrue(s.get("Orders(1)/$links/FK_Orders_Customers").body.endsWith("/odata/Customers(1)</uri>"));
  }
}

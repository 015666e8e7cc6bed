/*
 * Sends query options to each product's server and compares results as a space-joined list of
 * entity keys, taken from the Atom feed by ENTRY_ID. Each case can therefore state both the
 * expected rows and their order as one string. Filter cases run over the two sample customers, and
 * further cases cover ordering, $top, $skip, $inlinecount, $select, $expand and $format. Boolean
 * and null comparisons run on rows the test inserts itself, and a second server started with
 * PageSize=1 checks that following next links in Atom and JSON visits every row.
 */
package com.sybase.odata.producer.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybase.odata.producer.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Query options on entity sets over HTTP on each product's sample database, and server paging
 * with $skiptoken.
 */
public class QueryTest extends ProductTest {
  /**
   * Captures the part of an entry's id after "/odata/", such as "Customers(2)". It only matches
   * when <id> comes directly after <entry>.
   */
  private static final Pattern ENTRY_ID = Pattern.compile("<entry><id>[^<]*/odata/([^<]*)</id>");

  public QueryTest(String product) throws Exception {
    super(product);
  }

  private static String body(TestServer server, String path) throws Exception {
    // Spaces become %20 so that cases can be written readably; no other character is encoded.
    TestServer.Response r = server.get(path.replace(" ", "%20"));
    assertEquals(path + ": " + r, 200, r.status);
    return r.body;
  }

  /** the keys of the entries of an Atom feed, in order, e.g. "Customers(2) Customers(1)" */
  private String ids(String path) throws Exception {
    List<String> ids = new ArrayList<String>();
    // Collects keys in feed order; a feed with no entries gives the empty string.
    for (Matcher m = ENTRY_ID.matcher(body(s, path)); m.find();) {
      ids.add(m.group(1));
    }
    return String.join(" ", ids);
  }

  @Test
  public void filterOperatorsAndFunctions() throws Exception {
    // Each pair is a filter and the IDs it must return, for example "ID ge 1" gives "1 2". In "ID
    // add ID mul 2 eq 3", mul binds first: ID 1 gives 1+2=3 and matches, while ID 2 gives 2+4=6
    // and does not. "and" also binds before "or", so ID 1 matches through the first branch.
    String[][] cases = {
      {"ID eq 1", "1"}, {"ID ne 1", "2"}, {"ID gt 1", "2"}, {"ID ge 1", "1 2"}, {"ID lt 2", "1"}, {"ID le 1", "1"},
      {"ID eq 1 or ID eq 2 and City eq 'Paris'", "1 2"}, {"not (Balance lt 100)", "1"},
      {"ID add ID mul 2 eq 3", "1"}, {"ID sub 1 eq 0", "1"}, {"ID mul 3 eq 6", "2"}, {"ID div 2 eq 1", "2"},
      {"ID mod 2 eq 1", "1"}, {"-ID eq -2", "2"}, {"Since eq null", "2"},
      {"substringof('lfr', Name)", "1"}, {"startswith(Name, 'B')", "2"}, {"endswith(City, 'lin')", "1"},
      {"length(Name) eq 3", "2"}, {"indexof(Name, 'fr') eq 2", "1"}, {"substring(Name, 1, 2) eq 'ob'", "2"},
      {"tolower(Name) eq 'alfreds' and toupper(City) eq 'BERLIN'", "1"}, {"trim(concat(' ', Name)) eq 'Bob'", "2"},
      {"year(Since) eq 2001 and month(Since) eq 2 and day(Since) eq 3", "1"},
      {"hour(Since) eq 4 and minute(Since) eq 5 and second(Since) eq 6", "1"},
      {"Since lt datetime'2001-02-03T04:05:07'", "1"}, {"cast(Since, 'Edm.DateTime') eq datetime'2001-02-03T04:05:06'", "1"},
      {"round(Balance) eq 151 and floor(Balance) eq 150 and ceiling(Balance) eq 151", "1"},
    };
    for (String[] c : cases) {
      // Expands "1 2" into "Customers(1) Customers(2)".
      assertEquals(c[0], "Customers(" + c[1].replace(" ", ") Customers(") + ")", ids("Customers?$filter=" + c[0]));
    }
    // The filter follows a to-one navigation into the related customer's City.
    assertEquals("Orders(2)", ids("Orders?$filter=FK_Orders_Customers/City eq 'Paris'"));
    assertEquals(400, s.get("Customers?$filter=Nope%20eq%201").status);
  }

  @Test
  public void orderTopSkipAndInlineCount() throws Exception {
    assertEquals("Customers(2) Customers(1)", ids("Customers?$orderby=Name desc"));
    assertEquals("Customers(1) Customers(2)", ids("Customers?$orderby=City asc"));
    // Sorts by OrderID ascending and then Line descending; the server writes the compound key with
    // Line first.
    assertEquals("OrderItems(Line=2,OrderID=1) OrderItems(Line=1,OrderID=1)", ids("OrderItems?$orderby=OrderID,Line desc"));
    assertEquals("Customers(2)", ids("Customers?$orderby=ID desc&$top=1"));
    assertEquals("Customers(1)", ids("Customers?$orderby=ID desc&$skip=1"));
    assertEquals("Customers(2)", ids("Customers?$orderby=ID&$skip=1&$top=1"));
    // Skipping both customers leaves an empty feed.
    assertEquals("", ids("Customers?$skip=2"));

    String feed = body(s, "Customers?$inlinecount=allpages&$top=1");
    // With exactly one entry, splitting on "<entry>" gives 2 pieces, while the count still reports
    // both customers despite $top=1.
    assertTrue(feed, feed.contains("<m:count>2</m:count>") && feed.split("<entry>").length == 2);
    // In JSON the count is written as the string "1".
    String json = body(s, "Customers?$inlinecount=allpages&$filter=ID eq 2&$format=json");
    assertTrue(json, json.contains("\"__count\" : \"1\"") && json.contains("\"Bob\""));
  }

  /**
   * Boolean literals and null-safe comparisons, which the ASE code rewrites for its database.
   */
  @Test
  public void booleanAndNullComparisons() throws Exception {
    // Product 72 gets Flag false and product 73 no Flag at all; product 1 comes from the sample.
    for (String row : new String[] {"{\"ID\":72,\"Code\":\"B-72\",\"Flag\":false}", "{\"ID\":73,\"Code\":\"C-73\"}"}) {
      assertEquals(201, s.send("POST", "Products", s.admin, row, "Content-Type: application/json").status);
    }
    // Product 73's Flag is null, yet "not Flag" and "Flag eq Flag" must still include it, and
    // "Flag eq null" must select it.
    String[][] cases = { {"Flag eq true", "1"}, {"not Flag", "72 73"}, {"Flag eq null", "73"},
        {"Flag eq Flag", "1 72 73"}, {"Flag ne false and ID gt 1", "73"}, {"not null and ID gt 72", "73"},
        {"not (Price add 1 gt 100)", "1 72 73"} };
    for (String[] c : cases) {
      // $orderby=ID fixes the order of the expected keys.
      assertEquals(c[0], "Products(" + c[1].replace(" ", ") Products(") + ")",
          ids("Products?$orderby=ID&$filter=" + c[0]));
    }
  }

  @Test
  public void selectExpandAndFormat() throws Exception {
    String feed = body(s, "Customers?$select=Name,City");
    assertTrue(feed, feed.contains("<m:properties><d:Name>Alfreds</d:Name><d:City>Berlin</d:City></m:properties>"));
    // With $select, neither other properties nor navigation links may appear.
    assertFalse(feed, feed.contains("d:Balance") || feed.contains("related/Orders"));

    String entry = body(s, "Orders(1)?$expand=FK_Orders_Customers");
    assertTrue(entry, entry.contains("<m:inline><entry>") && entry.contains("<d:Name>Alfreds</d:Name>"));
    // The expand reaches two levels down, while $select keeps Name and the Orders navigation but
    // drops City.
    String json = body(s, "Customers(1)?$expand=Orders/OrderItems&$select=Name,Orders&$format=json");
    assertTrue(json, json.contains("\"Orders\" : {\n\"results\"") && json.contains("\"OrderItems\" : {\n\"results\"")
        && json.contains("\"Qty\" : 7") && !json.contains("\"City\""));

    assertTrue(body(s, "Customers?$format=atom").contains("<feed "));
    // An unknown format is refused with 400.
    assertEquals(400, s.get("Customers?$format=text").status);
  }

  @Test
  public void pagingFollowsNextLinks() throws Exception {
    // A separate server holds one row per page. It is stopped inside the try and killed in
    // finally, so a failed assertion does not leave it running.
    TestServer paged = TestServer.start(product, "PageSize=1");
    try {
      String root = "http://localhost:" + paged.port + "/odata/";
      String feed = body(paged, "Customers?$orderby=Name desc");
      // The next link is absolute under the paged server's root; group 1 is the path to request
      // next.
      Matcher next = Pattern.compile("<link rel=\"next\" href=\"" + Pattern.quote(root) + "([^\"]*)\"").matcher(feed);
      assertTrue(feed, feed.contains("<d:Name>Bob</d:Name>") && !feed.contains("Alfreds") && next.find());
      assertTrue(next.group(1), next.group(1).contains("$skiptoken="));
      // The Atom href escapes & as &amp;, which is undone before the path is sent; the JSON __next
      // is used as it stands.
      feed = body(paged, next.group(1).replace("&amp;", "&"));
      // The last page carries no next link.
      assertTrue(feed, feed.contains("<d:Name>Alfreds</d:Name>") && !feed.contains("Bob") && !feed.contains("rel=\"next\""));

      String json = body(paged, "OrderItems?$format=json");
      next = Pattern.compile("\"__next\" : \"" + Pattern.quote(root) + "([^\"]*)\"").matcher(json);
      assertTrue(json, json.contains("\"Qty\" : 5") && !json.contains("\"Qty\" : 7") && next.find());
      json = body(paged, next.group(1));
      assertTrue(json, json.contains("\"Qty\" : 7") && !json.contains("\"Qty\" : 5") && !json.contains("__next"));
      paged.stop();
    } finally {
      paged.kill();
    }
  }
}

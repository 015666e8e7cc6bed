package com.sybase.odata.producer.requests;

import com.sybase.odata.producer.TestServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Base of the job tests: each test runs on every product's sample database, through one server
 * per product and test class.
 */
@RunWith(Parameterized.class)
public abstract class ProductTest {
  private static final Map<String, TestServer> SERVERS = new HashMap<String, TestServer>();

  protected final String product;
  protected final TestServer s;
  /** the service root, e.g. http://localhost:1234/odata/ */
  protected final String root;

  @Parameters(name = "{0}")
  public static Object[] products() {
    return TestServer.PRODUCTS;
  }

  /**
   * @param config the configuration lines of this class's server, started at its first test
   */
  protected ProductTest(String product, String... config) throws Exception {
    this.product = product;
    if (!SERVERS.containsKey(product)) {
      SERVERS.put(product, TestServer.start(product, config));
    }
    s = SERVERS.get(product);
    root = "http://localhost:" + s.port + "/odata/";
  }

  @AfterClass
  public static void stopServers() throws Exception {
    for (TestServer server : SERVERS.values()) {
      server.stop();
    }
    SERVERS.clear();
  }
}

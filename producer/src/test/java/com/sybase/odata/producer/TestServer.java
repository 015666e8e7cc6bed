package com.sybase.odata.producer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


/**
 * Test helper: the server started as its users start it, in its own JVM, from a configuration
 * file written here, on free ports; and a plain HTTP client for it.
 */
public class TestServer {
  /** the products the job tests run against, as DbProduct names */
  public static final String[] PRODUCTS = { "sqlanywhere", "ase" };

  public final String product;
  /** the admin login of the product's sample database */
  public final String admin;
  public final int port;
  public final int shutdownPort;
  private final Process process;
  private final File output;

  private TestServer(String product, int port, int shutdownPort, Process process, File output) {
    this.product = product;
    this.admin = "ase".equals(product) ? "sa:sql" : "DBA:sql";
    this.port = port;
    this.shutdownPort = shutdownPort;
    this.process = process;
    this.output = output;
  }

  /**
   * Starts a server on the product's sample database ("sqlanywhere" or "ase"); later lines of the
   * configuration override earlier ones. Returns once the server answers.
   */
  public static TestServer start(String product, String... config) throws Exception {
    int port = freePort();
    int shutdownPort = freePort();
    File conf = File.createTempFile("odata", ".properties");
    conf.deleteOnExit();
    FileWriter w = new FileWriter(conf);
    w.write("DbProduct=" + product + "\n");
    w.write("DbConnectionString=" + ("ase".equals(product) ? "localhost:5000/demo" : "eng=demo") + "\n");
    w.write("ServerPort=" + port + "\nShutdownListenerPort=" + shutdownPort + "\n");
    for (String line : config) {
      w.write(line + "\n");
    }
    w.close();
    File output = File.createTempFile("odata", ".log");
    output.deleteOnExit();
    Process p = command(conf.getPath(), "-hService").redirectErrorStream(true).redirectOutput(output).start();
    TestServer server = new TestServer(product, port, shutdownPort, p, output);
    // Ready once the service root answers; 503 means its servlet failed to start.
    for (int i = 0; i < 300; i++) {
      if (!p.isAlive()) {
        throw new IllegalStateException("server ended: " + server.log());
      }
      try {
        if (server.get("").status != 503) {
          break;
        }
      } catch (IOException notYet) {
        // not listening yet
      }
      Thread.sleep(100);
    }
    return server;
  }

  /**
   * The program's main class with these arguments, on this test's class path.
   */
  public static ProcessBuilder command(String... args) {
    List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-cp",
        System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
        "com.sybase.odata.producer.server.SAPSybaseOData"));
    cmd.addAll(Arrays.asList(args));
    return new ProcessBuilder(cmd);
  }

  /**
   * Runs the program to its end and returns what it printed.
   */
  public static String run(String... args) throws Exception {
    Process p = command(args).redirectErrorStream(true).start();
    String out = new String(readAll(p.getInputStream()), "UTF-8");
    p.waitFor();
    return out;
  }

  public String log() throws IOException {
    return new String(Files.readAllBytes(output.toPath()), "UTF-8");
  }

  /**
   * Sends the shutdown request and waits for the process to end.
   */
  public int stop() throws Exception {
    Socket s = new Socket("127.0.0.1", shutdownPort);
    s.getOutputStream().write("shutdown".getBytes("US-ASCII"));
    s.close();
    return process.waitFor();
  }

  public boolean isAlive() {
    return process.isAlive();
  }

  public void kill() {
    process.destroyForcibly();
  }

  /**
   * One HTTP/1.0 exchange. login is "user:password" or null; headers are "Name: value" lines.
   */
  public Response send(String method, String path, String login, String body, String... headers)
      throws IOException {
    Socket s = new Socket("localhost", port);
    try {
      byte[] content = body == null ? new byte[0] : body.getBytes("UTF-8");
      StringBuilder req = new StringBuilder(method + " /odata/" + path + " HTTP/1.0\r\n");
      req.append("Host: localhost:" + port + "\r\n");
      if (login != null) {
        req.append("Authorization: Basic "
            + Base64.getEncoder().encodeToString(login.getBytes("UTF-8")) + "\r\n");
      }
      for (String h : headers) {
        req.append(h + "\r\n");
      }
      if (body != null) {
        req.append("Content-Length: " + content.length + "\r\n");
      }
      req.append("\r\n");
      OutputStream out = s.getOutputStream();
      out.write(req.toString().getBytes("UTF-8"));
      out.write(content);
      out.flush();
      String raw = new String(readAll(s.getInputStream()), "UTF-8");
      if (!raw.contains("\r\n\r\n")) {
        throw new IOException("no response: " + raw);
      }
      return new Response(raw);
    } finally {
      s.close();
    }
  }

  public Response get(String path) throws IOException {
    return send("GET", path, admin, null);
  }

  /**
   * A response: status code, headers by lower-case name, and body.
   */
  public static class Response {
    public final int status;
    public final Map<String, String> headers = new HashMap<String, String>();
    public final String body;

    Response(String raw) {
      int end = raw.indexOf("\r\n\r\n");
      String[] lines = raw.substring(0, end).split("\r\n");
      status = Integer.parseInt(lines[0].split(" ")[1]);
      for (int i = 1; i < lines.length; i++) {
        int colon = lines[i].indexOf(':');
        headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
      }
      body = raw.substring(end + 4);
    }

    @Override
    public String toString() {
      return status + " " + headers + "\n" + body;
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    byte[] b = new byte[8192];
    for (int n; (n = in.read(b)) > 0;) {
      buf.write(b, 0, n);
    }
    return buf.toByteArray();
  }

  private static int freePort() throws IOException {
    ServerSocket s = new ServerSocket(0);
    int port = s.getLocalPort();
    s.close();
    return port;
  }
}

/*
 * Stand-in for the GSN log servers and portal (they can't be reached here): a JDK HttpServer on
 * 127.0.0.1 that prints and keeps each request and answers 200. start() points the tracker's
 * settings at it: region 0 (the test server) and the portal base.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TrackerServer {
  public static class Request {
    public final String method;
    public final String path;
    public final String query;
    public final String body;

    Request(String method, String path, String query, String body) {
      this.method = method;
      this.path = path;
      this.query = query;
      this.body = body;
    }

    @Override
    public String toString() {
      return method + " " + path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " body " + body);
    }
  }

  private final HttpServer server;
  public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

  private TrackerServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), body);
      System.out.println("[tracker server] " + request);
      requests.add(request);
      byte[] answer = "{\"error\":0}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    server.start();
  }

  public static TrackerServer start() throws IOException {
    TrackerServer tracker = new TrackerServer();
    String base = "http://127.0.0.1:" + tracker.server.getAddress().getPort();
    System.setProperty("gsn.tracker.region", "0");
    System.setProperty("gsn.tracker.testHost", base);
    System.setProperty("gsn.tracker.portal", base);
    return tracker;
  }

  /** The next request, or null after 10 s. */
  public Request take() throws InterruptedException {
    return requests.poll(10, TimeUnit.SECONDS);
  }

  /** The next request to the path, skipping others; null after 10 s. */
  public Request take(String path) throws InterruptedException {
    for (Request r = take(); r != null; r = take()) {
      if (r.path.equals(path)) {
        return r;
      }
    }
    return null;
  }

  public void stop() {
    server.stop(1);
  }
}

/*
 * Starts local HTTP servers for the tests and the launch run. start serves FEED at /feed.xml on
 * the fixed port 8765. serve builds servers that record each request path and hold their answer
 * until a latch opens. Both go through bind, which retries a busy port, and answer, which writes a
 * status and a UTF-8 body.
 */
package com.galrino.acc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the podcast and streaming host that the track data points at: serves a two-episode RSS 2.0 podcast feed
 * at http://127.0.0.1:8765/feed.xml for the tests and the start command, and binds and runs the tests' other servers.
 */
final class FeedServer
{
  /**
   * Two RSS items whose enclosures point back at the same host and port, each declaring a length
   * of 1.
   */
  static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Test podcast</title>"
    + "<item><title>Episode 1</title><description>The first episode</description>"
    + "<enclosure url=\"http://127.0.0.1:8765/audio/episode1.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
    + "<item><title>Episode 2</title><description>The second episode</description>"
    + "<enclosure url=\"http://127.0.0.1:8765/audio/episode2.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>"
    + "</channel></rss>";
  /** FEED once the podcast has published an episode ahead of the first. */
  static final String FEED_WITH_EPISODE_0 = FEED.replace("<item><title>Episode 1", "<item><title>Episode 0</title>"
    + "<enclosure url=\"http://127.0.0.1:8765/audio/episode0.mp3\" length=\"1\" type=\"audio/mpeg\"/></item><item><title>Episode 1");

  private final HttpServer server;

  private FeedServer(HttpServer server)
  {
    this.server = server;
  }

  /** Binds 127.0.0.1:port (0: a free one); other test runs may hold the fixed port 8765 for a while, so binding is retried for up to two minutes. */
  static HttpServer bind(int port) throws IOException, InterruptedException
  {
    // Each failure sleeps 100 ms, and the 1201st failure (attempt 1200) rethrows the
    // BindException: 1200 sleeps make the two minutes.
    for (int attempt = 0; ; attempt++)
    {
      try
      {
        return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      }
      catch (BindException busy)
      {
        if (attempt >= 1200) {
          throw busy;
        }
        Thread.sleep(100);
      }
    }
  }

  static FeedServer start() throws IOException, InterruptedException
  {
    HttpServer server = bind(8765);
    server.createContext("/feed.xml", exchange -> answer(exchange, 200, FEED));
    server.start();
    return new FeedServer(server);
  }

  /** Answers with that status and the page as body (none for a null page). */
  static void answer(HttpExchange exchange, int status, String page) throws IOException
  {
    // The body is encoded as UTF-8 bytes, so Content-Length counts bytes, not characters.
    byte[] body = page != null ? page.getBytes(StandardCharsets.UTF_8) : new byte[0];
    // -1 tells HttpExchange that there is no body; writing the empty array then sends nothing.
    exchange.sendResponseHeaders(status, page != null ? body.length : -1);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /**
   * Serves the page with that status at the path (and below) on 127.0.0.1:port (0: a free one), once open opens;
   * the paths asked for are added to requests first.
   */
  static HttpServer serve(int port, String path, int status, String page, CountDownLatch open, List<String> requests)
    throws IOException, InterruptedException
  {
    HttpServer server = bind(port);
    server.createContext(path, exchange -> {
      // The path is recorded before the wait, so a test can see the request arrived while the
      // answer is still held back.
      requests.add(exchange.getRequestURI().getPath());
      try {
        // Bounded: HttpServer.stop waits for a handler that is still running.
        open.await(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        // The handler may throw only IOException, so an interruption is wrapped in one.
        throw new IOException(e);
      }
      answer(exchange, status, page);
    });
    server.start();
    return server;
  }

  void stop()
  {
    // A delay of 0 gives open exchanges no grace period.
    server.stop(0);
  }
}

// Stand-in for the Orderdesk server that KafemAlertService polls, which is not reachable here.
// GET /api/v1/workspace answers 401 unless "Authorization: Bearer TOKEN" carries the token it was
// started with, else 200 with the workspace JSON in FILE, read anew on each request.
// Run: java stubs/orderdesk/OrderdeskStandIn.java PORT TOKEN FILE
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class OrderdeskStandIn {
  public static HttpServer start(int port, String token, Path file) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/api/v1/workspace", exchange -> {
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.sendResponseHeaders(401, -1);
      } else {
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
    System.out.println("Orderdesk stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }
}

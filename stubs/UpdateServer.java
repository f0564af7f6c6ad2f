// Stand-in for the vendor's update server, which can't be had here.
// Start: java stubs/UpdateServer.java PORT FOLDER
// It answers each GET on 127.0.0.1:PORT with the file in FOLDER named by the last segment of the
// request's path, or 404. The updater reaches it through Java's proxy settings
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT): a proxied request carries the whole URL.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateServer {
  public static void main(String[] args) throws Exception {
    final Path folder = Paths.get(args[1]);
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", (ex) -> {
      final String path = ex.getRequestURI().getPath();
      final Path file = folder.resolve(path.substring(path.lastIndexOf('/') + 1));
      System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI());
      if (!Files.isRegularFile(file)) {
        ex.sendResponseHeaders(404, -1);
      }
      else {
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
          Files.copy(file, out);
        }
      }
      ex.close();
    });
    server.start();
    System.err.println("update server stand-in on 127.0.0.1:" + args[0] + ", serving " + folder);
  }
}

// Stand-in for the asset CDN: serves a folder over HTTPS on port 443 of one loopback address,
// with byte ranges. Its TLS key is the JVM's javax.net.ssl.keyStore.
package cdn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class AssetServer {
  private final File root;
  private final HttpsServer server;

  public AssetServer(File root, String address) throws Exception {
    this.root = root;
    server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.setExecutor(Executors.newFixedThreadPool(8));
    server.createContext("/", this::serve);
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  private void serve(HttpExchange exchange) throws IOException {
    try (exchange) {
      String path = exchange.getRequestURI().getPath();
      File file = new File(root, path);
      if (!"GET".equals(exchange.getRequestMethod()) || path.contains("..") || !file.isFile()) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
        long size = input.length();
        long start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=[0-9]+-")) {
          start = Long.parseLong(range.substring(6, range.length() - 1));
          if (start >= size) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
            exchange.sendResponseHeaders(416, -1);
            return;
          }
          exchange.getResponseHeaders()
              .set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        exchange.sendResponseHeaders(start > 0 ? 206 : 200, size - start);
        input.seek(start);
        byte[] buffer = new byte[64 * 1024];
        OutputStream output = exchange.getResponseBody();
        int count;
        while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
      }
    }
  }
}

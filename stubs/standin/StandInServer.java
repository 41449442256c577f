// Stand-in for the licence service (https://license-service.example) and the update service
// (https://app-updates.example): one HTTPS server on this machine's port 443, in its own JVM,
// that tells the two apart by the Host header. The licence service refuses every request under
// /v1/ with its own code; the update service serves, read only, /releases/stable.json and
// /download/<file> from the folder it is given; anything else is 404. It stops when the JVM that
// started it closes its input. Usage: java standin.StandInServer KEYSTORE PASSWORD FOLDER
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
  public static final String REFUSED = "REFUSED_BY_STAND_IN";

  public static void main(String[] args) throws Exception {
    char[] password = args[1].toCharArray();
    KeyStore keys = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(args[0])) {
      keys.load(in, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    Path folder = Paths.get(args[2]);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      try (InputStream request = exchange.getRequestBody()) {
        request.readAllBytes();
      }
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
      String path = exchange.getRequestURI().getRawPath();
      int status = 404;
      byte[] body = new byte[0];
      if (host.equals("license-service.example") && path.startsWith("/v1/")) {
        status = 403;
        body = ("{\"ok\":false,\"error\":\"" + REFUSED + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
      } else if (host.equals("app-updates.example") && exchange.getRequestMethod().equals("GET")
          && (path.equals("/releases/stable.json") || path.matches("/download/[A-Za-z0-9._-]+"))
          && !path.contains("..") && Files.isRegularFile(folder.resolve(path.substring(1)))) {
        status = 200;
        body = Files.readAllBytes(folder.resolve(path.substring(1)));
      }
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream response = exchange.getResponseBody()) {
        response.write(body);
      }
    });
    server.start();
    System.out.println("ready");
    while (System.in.read() != -1) {
    }
    System.exit(0);
  }
}

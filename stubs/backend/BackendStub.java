// Stand-in for the app's backend, a server that can't be had here. It serves the files under a folder
// (default stubs/backend/www: the config, the whitelist and the SPA page) on this machine's loopback,
// sends the api-version-name header with the SPA page, and answers 404 for anything else.
// Run it alone from the project's root: java stubs/backend/BackendStub.java
package backend;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class BackendStub {
    public static final int PORT = 8089;
    public static final String API_VERSION = "1.0.0";

    public static HttpServer start(Path root) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = root.resolve(path.substring(1) + (path.endsWith("/") ? "index.html" : "")).normalize();
            byte[] body = file.startsWith(root) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            if (path.startsWith("/spa_contents/")) {
                exchange.getResponseHeaders().add("api-version-name", API_VERSION);
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Path.of(args.length > 0 ? args[0] : "stubs/backend/www").toAbsolutePath().normalize());
        System.out.println("backend stand-in on http://localhost:" + PORT + "/");
    }
}

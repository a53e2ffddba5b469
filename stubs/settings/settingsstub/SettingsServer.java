/*
 * Replacement for the app's remote settings server, which can't be had here. It answers
 * GET /getSettings.php on 127.0.0.1 with the settings document in settings.json beside this file,
 * and 404 for any other path. Run it with: java stubs/settings/settingsstub/SettingsServer.java [port]
 */
package settingsstub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class SettingsServer {
    public static final Path SETTINGS = Path.of("stubs/settings/settingsstub/settings.json");

    /** Starts the server on the given port of 127.0.0.1 (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(SETTINGS);
            boolean found = exchange.getRequestMethod().equals("GET")
                    && exchange.getRequestURI().getPath().equals("/getSettings.php");
            if (found) {
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8085);
        System.out.println("Settings server on http://127.0.0.1:" + server.getAddress().getPort() + "/getSettings.php");
    }
}

// Stand-in for the catalogue server at http://api.example/, which can't be had. It serves
// index.php?tag=getAll&lang=L&version=V from stubs/catalogue-L.json (an update when V is not
// the latest version there) and any other path from stubs/files/. The app reaches it through
// the JVM's http.proxyHost/http.proxyPort, which the tests and the start example point at it.
package api.example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CatalogueServer {

    // Starts the server on a free loopback port
    public static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", CatalogueServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        byte[] body;
        try {
            if (path.equals("/index.php") && "getAll".equals(query.get("tag"))) {
                body = catalogue(query.get("lang"), query.get("version")).getBytes(StandardCharsets.UTF_8);
            } else {
                body = Files.readAllBytes(Paths.get("stubs/files", path));
            }
        } catch (NoSuchFileException e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String catalogue(String lang, String version) throws IOException, JSONException {
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue-" + lang + ".json")), StandardCharsets.UTF_8));
        JSONObject update = new JSONObject();
        JSONObject answer = new JSONObject().put("update", update);
        if (!catalogue.getString("version").equals(version)) {
            update.put("update", "true")
                    .put("url", "http://api.example/" + catalogue.getString("apk"))
                    .put("version", catalogue.getString("version"));
        } else {
            update.put("update", "false");
            answer.put("shows", catalogue.get("shows")).put("episodes", catalogue.get("episodes"));
        }
        return answer.toString();
    }
}

// Stand-in for the app's config API server (network/ApiService), which can't be had: serves on 127.0.0.1
// GET /service/wei/getconfiginfo and /service/wei/getupgradeinfo from a data file (stubs/server/api-data.json:
// one JSON object per endpoint name) and, as a licence-server stand-in, always refuses /service/wei/registerkey.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ApiServer {
    private static final String PREFIX = "/service/wei/";
    private static final String REFUSAL = "{\"status\":1,\"msg\":\"key refused\"}";

    private final JsonObject data;
    private HttpServer server;

    public ApiServer(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /**
     * Starts on the given port of 127.0.0.1 (0 = any free port) and returns the port bound.
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PREFIX.length());
        JsonElement body = data.get(name);
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"status\":405}");
        } else if (name.equals("registerkey")) {
            send(exchange, 200, REFUSAL);
        } else if (body != null) {
            send(exchange, 200, body.toString());
        } else {
            send(exchange, 404, "{\"status\":404}");
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Usage: ApiServer [port [data-file]]; defaults 0 (any free port) and stubs/server/api-data.json.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/api-data.json");
        System.out.println("ApiServer on http://127.0.0.1:" + new ApiServer(dataFile).start(port) + "/");
    }
}

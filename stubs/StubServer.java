/*
 * STAND-IN, not the real servers (which can't be had here). One HTTP server on 127.0.0.1 for:
 * - the management panel at ApiClient.GERENCIA_BASE_URL: api/guim.php stands in for the licence
 *   server and ALWAYS refuses (never active, never mac_registered), echoing the device id sent;
 *   api/teste.php stands in for the trial grant and always refuses with a message;
 *   api/teste_multidns.php answers success naming the device when device_id is sent, failure
 *   otherwise; api/logo.php serves a placeholder PNG; api/language.php the "language" of data.json.
 * - an Xtream server: player_api.php authenticates against the users of stubs/data.json (status
 *   "Active" only for a matching password) and serves its live, vod and series lists.
 * Every request is printed and kept in REQUESTS ("METHOD /path device-id").
 */

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public final class StubServer {
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    private static final Map<String, String> LISTS = Map.of(
            "get_live_streams", "live", "get_vod_streams", "vod", "get_series", "series");

    private StubServer() {
    }

    /** Starts the stand-in on 127.0.0.1 (port 0: any free port). */
    public static HttpServer start(int port) throws IOException {
        JsonObject data = new Gson().fromJson(
                Files.readString(Paths.get("stubs", "data.json")), JsonObject.class);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } catch (Exception e) {
                send(exchange, 500, "{\"error\":\"" + e + "\"}");
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, JsonObject data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String deviceId = params.getOrDefault("device_id", exchange.getRequestHeaders().getFirst("device-id"));
        String line = exchange.getRequestMethod() + " " + path + " device-id=" + exchange.getRequestHeaders().getFirst("device-id");
        REQUESTS.add(line);
        System.out.println("[stub] " + line);
        JsonObject reply = new JsonObject();
        switch (path) {
            case "/api/guim.php":
                reply.addProperty("active", false);
                reply.addProperty("expired", false);
                reply.addProperty("mac_registered", false);
                reply.addProperty("google_paid", false);
                reply.addProperty("mac_address", deviceId);
                reply.add("urls", new com.google.gson.JsonArray());
                break;
            case "/api/teste.php":
                reply.addProperty("success", false);
                reply.addProperty("message", "Teste não liberado para o dispositivo " + deviceId);
                break;
            case "/api/teste_multidns.php":
                reply.addProperty("success", deviceId != null);
                reply.addProperty("message", deviceId != null
                        ? "Servidores extras sincronizados para " + deviceId : "device_id ausente");
                break;
            case "/api/language.php":
                send(exchange, 200, data.get("language").toString());
                return;
            case "/api/logo.php":
                BufferedImage logo = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                logo.getGraphics().fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(logo, "png", png);
                exchange.getResponseHeaders().add("Content-Type", "image/png");
                send(exchange, 200, png.toByteArray());
                return;
            case "/player_api.php":
                playerApi(exchange, data, params);
                return;
            default:
                send(exchange, 404, "{\"error\":\"not found\"}");
                return;
        }
        send(exchange, 200, reply.toString());
    }

    private static void playerApi(HttpExchange exchange, JsonObject data, Map<String, String> params)
            throws IOException {
        boolean authorized = false;
        for (JsonElement user : data.getAsJsonArray("users")) {
            JsonObject u = user.getAsJsonObject();
            authorized |= u.get("username").getAsString().equals(params.get("username"))
                    && u.get("password").getAsString().equals(params.get("password"));
        }
        String action = params.get("action");
        if (action == null) {
            JsonObject info = new JsonObject();
            info.addProperty("username", params.get("username"));
            info.addProperty("auth", authorized ? 1 : 0);
            if (authorized) info.addProperty("status", "Active");
            JsonObject reply = new JsonObject();
            reply.add("user_info", info);
            send(exchange, 200, reply.toString());
        } else if (!authorized) {
            send(exchange, 401, "{\"user_info\":{\"auth\":0}}");
        } else if (LISTS.containsKey(action)) {
            send(exchange, 200, data.get(LISTS.get(action)).toString());
        } else {
            send(exchange, 400, "{\"error\":\"unknown action\"}");
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

// Stand-in for the booking partner's server that EnvironmentConfig names, so that the SDK can be tried on this
// machine: on 127.0.0.1 it serves the constants JSON that ConfigLoader reads and the token endpoint that
// BookingSession.requestToken posts to, and nothing else. It signs one account in, the one it was started with.
// Run without a build: java stubs/PartnerServer.java [port [client_id client_secret client_token]]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class PartnerServer {
    static final String CONSTANTS_PATH = "/static/json/wls-constants.json";
    static final String AUTH_PATH = "/services/account/authenticate/";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Map<String, String> account = new HashMap<>();
        account.put("client_id", args.length > 3 ? args[1] : "demo-client");
        account.put("client_secret", args.length > 3 ? args[2] : "demo-secret");
        account.put("client_token", args.length > 3 ? args[3] : "demo-token");
        String self = quote("http://127.0.0.1:" + port);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(CONSTANTS_PATH, exchange -> reply(exchange, "{\"web_staging_url\":" + self
                + ",\"web_production_url\":" + self + ",\"app_staging_url\":" + self + ",\"app_production_url\":" + self
                + ",\"auth_api_end_point\":" + quote(AUTH_PATH) + "}"));
        server.createContext(AUTH_PATH, exchange -> {
            Map<String, String> fields = formFields(exchange);
            String error = null;
            if (!"password".equals(fields.get("grant_type"))) {
                error = "grant_type must be password";
            }
            for (Map.Entry<String, String> field : account.entrySet()) {
                if (!field.getValue().equals(fields.get(field.getKey()))) {
                    error = field.getKey() + " does not match the account";
                }
            }
            reply(exchange, error == null
                    ? "{\"success\":true,\"data\":{\"token_response\":" + quote(UUID.randomUUID().toString()) + "}}"
                    : "{\"success\":false,\"error\":" + quote(error) + "}");
        });
        server.start();
        System.out.println("Partner server on http://127.0.0.1:" + port + CONSTANTS_PATH);
    }

    // Reads the fields of a multipart/form-data body.
    static Map<String, String> formFields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int boundaryAt = type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || boundaryAt < 0) {
            return fields;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split(Pattern.quote("--" + type.substring(boundaryAt + 9)))) {
            int nameAt = part.indexOf("name=\"");
            int valueAt = part.indexOf("\r\n\r\n");
            if (nameAt >= 0 && valueAt > nameAt) {
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                fields.put(name, part.substring(valueAt + 4, part.length() - 2));
            }
        }
        return fields;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

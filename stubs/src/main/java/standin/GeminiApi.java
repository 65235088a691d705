/*
 * Stand-in for the generative language service (part 004's outside party): no model can be had here, so it answers
 * each prompt with a text made from the request. It lists a few models and checks the API key.
 * Start: standin.GeminiApi <port> <apiKey>
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GeminiApi {

    static final List<String> MODELS = List.of("gemini-3.1-flash-lite", "gemini-2.5-flash", "gemini-2.5-pro");

    private final ObjectMapper mapper = new ObjectMapper();
    private final String apiKey;
    private final HttpServer server;

    public GeminiApi(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1beta/models", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Only the x-goog-api-key header is read here; the real Gemini API also takes the key
            // as a key query parameter, which this stub answers with the invalid-key error
            // instead.
            String key = exchange.getRequestHeaders().getFirst("x-goog-api-key");
            if (!apiKey.equals(key)) {
                error(exchange, 400, "INVALID_ARGUMENT", "API key not valid. Please pass a valid API key.");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.equals("/v1beta/models")) {
                // The list is fixed at three models, each with only name, displayName and
                // generateContent, and carries no page token; the real service lists many more
                // models and fields per model.
                ArrayNode models = mapper.createArrayNode();
                for (String model : MODELS) {
                    ObjectNode m = models.addObject();
                    m.put("name", "models/" + model);
                    m.put("displayName", model);
                    m.putArray("supportedGenerationMethods").add("generateContent");
                }
                ObjectNode body = mapper.createObjectNode();
                body.set("models", models);
                send(exchange, 200, body);
            } else if ("POST".equals(exchange.getRequestMethod()) && path.endsWith(":generateContent")) {
                String model = path.substring("/v1beta/models/".length(), path.length() - ":generateContent".length());
                if (!MODELS.contains(model)) {
                    error(exchange, 404, "NOT_FOUND", "models/" + model + " is not found.");
                    return;
                }
                generate(exchange, mapper.readTree(exchange.getRequestBody()));
            } else {
                error(exchange, 404, "NOT_FOUND", "No such method: " + path);
            }
        }
    }

    private void generate(HttpExchange exchange, JsonNode request) throws IOException {
        String prompt = "";
        for (JsonNode content : request.path("contents")) {
            if ("user".equals(content.path("role").asText("user"))) {
                StringBuilder text = new StringBuilder();
                content.path("parts").forEach(part -> text.append(part.path("text").asText("")));
                prompt = text.toString();
            }
        }
        JsonNode settings = request.path("generationConfig");
        // No model runs: the answer repeats the last user text and three generation settings, "-"
        // for each one absent, and the body lacks the usage metadata the real service adds to each
        // answer.
        String answer = "You said \"" + prompt + "\" (temperature " + settings.path("temperature").asText("-")
                + ", topP " + settings.path("topP").asText("-") + ", maxOutputTokens "
                + settings.path("maxOutputTokens").asText("-") + ")";
        ObjectNode body = mapper.createObjectNode();
        ObjectNode candidate = body.putArray("candidates").addObject();
        ObjectNode content = candidate.putObject("content");
        content.put("role", "model");
        content.putArray("parts").addObject().put("text", answer);
        candidate.put("finishReason", "STOP");
        send(exchange, 200, body);
    }

    private void error(HttpExchange exchange, int code, String status, String message) throws IOException {
        ObjectNode body = mapper.createObjectNode();
        ObjectNode error = body.putObject("error");
        error.put("code", code);
        error.put("message", message);
        error.put("status", status);
        send(exchange, code, body);
    }

    private void send(HttpExchange exchange, int code, JsonNode body) throws IOException {
        byte[] bytes = mapper.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: standin.GeminiApi <port> <apiKey>");
            System.exit(2);
        }
        GeminiApi api = new GeminiApi(Integer.parseInt(args[0]), args[1]);
        System.out.println("GeminiApi listening on 127.0.0.1:" + api.getPort());
    }
}

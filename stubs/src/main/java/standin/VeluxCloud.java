/*
 * Stand-in for the VELUX ACTIVE cloud: the OAuth token service (/oauth2/token, the password and
 * refresh_token grants for the one user named at the start) and the home API (/api/homesdata,
 * /api/homestatus, /syncapi/v1/setstate) for one home holding a gateway, an indoor climate sensor,
 * a departure switch, a roof window and a roller shutter. setstate moves the openings toward their
 * target position over time, locks ("away") and unlocks ("home") the gateway, stops movements and
 * opens the gateway's key retrieval (retrieve_key). An unlock and a window opening must carry a
 * signature made with a key paired with the standin.VeluxGateway that this process runs on
 * 127.0.0.1:25050 (with a nonce and HMAC-SHA512 from gateway firmware 60, else the legacy SHA-512),
 * newer than the last one accepted. The sensor's readings move with time.
 *
 * Run: standin.VeluxCloud <port> <username> <password> [gateway firmware, default 62]
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VeluxCloud implements AutoCloseable {
    public static final String HOME = "5f2a0c1e8b1d4a0012345678";
    public static final String GATEWAY = "70:ee:50:3c:00:01";
    public static final String SENSOR = "70:ee:50:3c:00:02";
    public static final String SWITCH = "70:ee:50:3c:00:03";
    public static final String WINDOW = "5634a1b2c3d4e501";
    public static final String SHUTTER = "5634a1b2c3d4e502";
    private static final String ROOM = "3120812345";
    private static final long TOKEN_SECONDS = 10800;
    /** Percent an opening moves per second. */
    private static final int SPEED = 10;

    private final HttpServer server;
    private final String username;
    private final String password;
    private final int firmware;
    private final VeluxGateway gateway;
    private final long started = System.currentTimeMillis();
    /** Access tokens with their expiry (epoch ms). */
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    /** Last accepted timestamp * 0x8000 + nonce for each signing key. */
    private final Map<String, Long> lastSigned = new HashMap<>();
    private final Map<String, Opening> openings = new LinkedHashMap<>();
    private boolean locked;
    /** While locking, the time (epoch ms) the lock completes; else 0. */
    private long lockingUntil;

    public VeluxCloud(int port, String username, String password, int firmware, VeluxGateway gateway)
            throws IOException {
        this.username = username;
        this.password = password;
        this.firmware = firmware;
        this.gateway = gateway;
        openings.put(WINDOW, new Opening("window"));
        openings.put(SHUTTER, new Opening("shutter"));
        // The stub serves plain HTTP on the loopback address only, whereas the public VELUX ACTIVE
        // service is reached over HTTPS.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new VeluxCloud(port, args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 62,
                new VeluxGateway(25050));
        System.out.println("VeluxCloud on http://127.0.0.1:" + port + ", gateway pairing on 127.0.0.1:25050");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Revokes every access token issued so far, as a sign-out elsewhere does; refresh tokens stay valid. */
    public synchronized void revokeAccessTokens() {
        accessTokens.clear();
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        gateway.close();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        long now = System.currentTimeMillis();
        int status = 200;
        JsonObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                reply = error(405, "Method not allowed");
            } else if ("/oauth2/token".equals(path)) {
                reply = token(form(body), now);
                status = reply.has("error") ? 400 : 200;
            } else if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"), now)) {
                status = 401;
                reply = error(2, "Invalid access token");
            } else {
                reply = switch (path) {
                    case "/api/homesdata" -> ok(homesData(), now);
                    case "/api/homestatus" -> HOME.equals(form(body).get("home_id")) ? ok(homeStatus(now), now) : null;
                    case "/syncapi/v1/setstate" -> setState(JsonParser.parseString(body).getAsJsonObject(), now);
                    default -> error(404, "Not found");
                };
                if (reply == null) {
                    reply = error(21, "Invalid home id");
                }
                status = reply.has("error") ? 400 : 200;
            }
        } catch (RuntimeException e) {
            status = 400;
            reply = error(21, "Invalid request");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (status == 401) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject token(Map<String, String> form, long now) {
        String grant = form.getOrDefault("grant_type", "");
        boolean granted = switch (grant) {
            case "password" -> username.equals(form.get("username")) && password.equals(form.get("password"));
            case "refresh_token" -> refreshTokens.remove(form.get("refresh_token"));
            default -> false;
        };
        JsonObject reply = new JsonObject();
        if (!granted) {
            reply.addProperty("error", "password".equals(grant) || "refresh_token".equals(grant) ? "invalid_grant"
                    : "unsupported_grant_type");
            return reply;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, now + TOKEN_SECONDS * 1000);
        refreshTokens.add(refresh);
        reply.addProperty("access_token", access);
        reply.addProperty("refresh_token", refresh);
        reply.addProperty("expires_in", TOKEN_SECONDS);
        reply.addProperty("expire_in", TOKEN_SECONDS);
        JsonArray scope = new JsonArray();
        scope.add("velux_scopes");
        reply.add("scope", scope);
        System.out.println("VeluxCloud: token issued (" + grant + ")");
        return reply;
    }

    private boolean authorized(String header, long now) {
        Long expiry = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
        return expiry != null && now < expiry;
    }

    private JsonObject homesData() {
        JsonObject home = new JsonObject();
        home.addProperty("id", HOME);
        home.addProperty("name", "Home");
        home.addProperty("timezone", ZoneId.systemDefault().getId());
        JsonObject room = new JsonObject();
        room.addProperty("id", ROOM);
        room.addProperty("name", "Living room");
        room.addProperty("type", "livingroom");
        room.add("module_ids", array(SENSOR, WINDOW, SHUTTER));
        JsonArray rooms = new JsonArray();
        rooms.add(room);
        home.add("rooms", rooms);
        JsonArray modules = new JsonArray();
        JsonObject gatewayModule = module(GATEWAY, "NXG", "Gateway");
        gatewayModule.add("modules_bridged", array(SENSOR, SWITCH, WINDOW, SHUTTER));
        modules.add(gatewayModule);
        JsonObject sensor = module(SENSOR, "NXS", "Indoor climate sensor");
        sensor.addProperty("room_id", ROOM);
        modules.add(sensor);
        modules.add(module(SWITCH, "NXD", "Departure switch"));
        for (Map.Entry<String, Opening> opening : openings.entrySet()) {
            JsonObject module = module(opening.getKey(), "NXO",
                    "window".equals(opening.getValue().veluxType) ? "Roof window" : "Roller shutter");
            module.addProperty("room_id", ROOM);
            module.addProperty("velux_type", opening.getValue().veluxType);
            modules.add(module);
        }
        home.add("modules", modules);
        JsonObject body = new JsonObject();
        JsonArray homes = new JsonArray();
        homes.add(home);
        body.add("homes", homes);
        return body;
    }

    private JsonObject homeStatus(long now) {
        long seconds = (now - started) / 1000;
        long epoch = now / 1000;
        if (lockingUntil != 0 && now >= lockingUntil) {
            locked = true;
            lockingUntil = 0;
        }
        JsonObject gatewayModule = status(GATEWAY, "NXG", epoch - epoch % 10);
        gatewayModule.addProperty("firmware_revision_netatmo", firmware);
        gatewayModule.addProperty("firmware_revision_thirdparty", "3.47");
        gatewayModule.addProperty("hardware_version", 1);
        gatewayModule.addProperty("locked", locked);
        gatewayModule.addProperty("locking", lockingUntil != 0);
        gatewayModule.addProperty("wifi_strength", 58);
        gatewayModule.addProperty("wifi_state", "high");
        JsonArray modules = new JsonArray();
        modules.add(gatewayModule);
        modules.add(battery(status(SENSOR, "NXS", epoch - epoch % 60), (int) Math.max(0, 87 - seconds / 3600), "full"));
        modules.add(battery(status(SWITCH, "NXD", started / 1000 - 3600), 18, "high"));
        for (Map.Entry<String, Opening> entry : openings.entrySet()) {
            Opening opening = entry.getValue();
            JsonObject module = status(entry.getKey(), "NXO", epoch - epoch % 30);
            module.addProperty("velux_type", opening.veluxType);
            module.addProperty("current_position", opening.position(now));
            module.addProperty("target_position", opening.target);
            module.addProperty("mode", opening.mode);
            module.addProperty("manufacturer", "VELUX");
            module.addProperty("firmware_revision", 16);
            module.addProperty("silent", false);
            modules.add(module);
        }
        // Readings that drift: temperature in tenths of a degree, CO2 rising until aired.
        JsonObject room = new JsonObject();
        room.addProperty("id", ROOM);
        room.addProperty("temperature", 205 + seconds / 20 % 15);
        room.addProperty("humidity", 40 + seconds / 30 % 10);
        room.addProperty("co2", 450 + seconds * 3 % 900);
        room.addProperty("lux", 120 + seconds / 10 % 200);
        room.addProperty("air_quality", 1);
        room.addProperty("algo_status", 1);
        JsonArray rooms = new JsonArray();
        rooms.add(room);
        JsonObject home = new JsonObject();
        home.addProperty("id", HOME);
        home.add("modules", modules);
        home.add("rooms", rooms);
        JsonObject body = new JsonObject();
        body.add("home", home);
        return body;
    }

    private JsonObject setState(JsonObject request, long now) {
        JsonObject home = request.getAsJsonObject("home");
        if (!HOME.equals(home.get("id").getAsString())) {
            return error(21, "Invalid home id");
        }
        JsonArray errors = new JsonArray();
        for (JsonElement element : home.getAsJsonArray("modules")) {
            JsonObject module = element.getAsJsonObject();
            String id = module.get("id").getAsString();
            String failure = apply(id, module, now);
            System.out.println("VeluxCloud: setstate " + module + " -> " + (failure == null ? "ok" : failure));
            if (failure != null) {
                JsonObject error = new JsonObject();
                error.addProperty("id", id);
                error.addProperty("code", 13);
                error.addProperty("message", failure);
                errors.add(error);
            }
        }
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return ok(body, now);
    }

    /** Carries out one module command; returns why it was refused, or null. */
    private String apply(String id, JsonObject module, long now) {
        if (GATEWAY.equals(id)) {
            if (module.has("retrieve_key")) {
                gateway.openKeyRetrieval();
            } else if (module.has("stop_movements")) {
                openings.values().forEach(opening -> opening.moveTo(opening.position(now), now));
            } else if (module.has("scenario") && "away".equals(module.get("scenario").getAsString())) {
                // Locking takes two seconds, during which the gateway reports locking=true.
                if (!locked && lockingUntil == 0) {
                    lockingUntil = now + 2000;
                }
            } else if (module.has("scenario") && "home".equals(module.get("scenario").getAsString())) {
                String failure = checkSignature(module, GATEWAY, "scenario", now);
                if (failure != null) {
                    return failure;
                }
                locked = false;
                lockingUntil = 0;
            } else {
                return "Unknown gateway command";
            }
            return null;
        }
        Opening opening = openings.get(id);
        if (opening == null) {
            return "Unknown module";
        }
        if (!module.has("bridge") || !GATEWAY.equals(module.get("bridge").getAsString())) {
            return "Wrong bridge";
        }
        int target = module.get("target_position").getAsInt();
        if (target < 0 || target > 100) {
            return "Invalid position";
        }
        if ("window".equals(opening.veluxType) && target > 0) {
            String failure = checkSignature(module, id, "target_position", now);
            if (failure != null) {
                return failure;
            }
        }
        opening.moveTo(target, now);
        opening.mode = "manual";
        return null;
    }

    private String checkSignature(JsonObject module, String moduleId, String field, long now) {
        JsonElement keyId = module.get("sign_key_id");
        byte[] key = keyId == null ? null : gateway.key(keyId.getAsString());
        JsonElement timestamp = module.get("timestamp");
        JsonElement hash = module.get("hash_" + field);
        JsonElement nonce = module.get("nonce");
        boolean modern = firmware >= 60;
        if (key == null || timestamp == null || hash == null || (modern && nonce == null)) {
            return "Missing or unknown signature";
        }
        long time = timestamp.getAsLong();
        if (Math.abs(time - now / 1000) > 300) {
            return "Signature timestamp out of range";
        }
        String text = field + module.get(field).getAsString();
        byte[] expected;
        try {
            if (modern) {
                Mac mac = Mac.getInstance("HmacSHA512");
                mac.init(new SecretKeySpec(key, "HmacSHA512"));
                expected = mac.doFinal((text + time + nonce.getAsInt() + moduleId).getBytes(StandardCharsets.UTF_8));
            } else {
                MessageDigest digest = MessageDigest.getInstance("SHA-512");
                digest.update(text.getBytes(StandardCharsets.UTF_8));
                digest.update(key);
                expected = digest.digest(Long.toString(time).getBytes(StandardCharsets.UTF_8));
            }
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(hash.getAsString()))) {
                return "Invalid signature";
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "Invalid signature";
        }
        long counter = time * 0x8000 + (modern ? nonce.getAsInt() : 0);
        if (counter <= lastSigned.getOrDefault(keyId.getAsString(), -1L)) {
            return "Replayed signature";
        }
        lastSigned.put(keyId.getAsString(), counter);
        return null;
    }

    private static JsonObject module(String id, String type, String name) {
        JsonObject module = new JsonObject();
        module.addProperty("id", id);
        module.addProperty("type", type);
        module.addProperty("name", name);
        if (!GATEWAY.equals(id)) {
            module.addProperty("bridge", GATEWAY);
        }
        return module;
    }

    private static JsonObject status(String id, String type, long lastSeen) {
        JsonObject module = new JsonObject();
        module.addProperty("id", id);
        module.addProperty("type", type);
        if (!GATEWAY.equals(id)) {
            module.addProperty("bridge", GATEWAY);
        }
        module.addProperty("reachable", true);
        module.addProperty("last_seen", lastSeen);
        return module;
    }

    private static JsonObject battery(JsonObject module, int percent, String rfState) {
        module.addProperty("battery_percent", percent);
        module.addProperty("battery_level", 2400 + percent * 12);
        module.addProperty("battery_state", percent >= 80 ? "full"
                : percent >= 60 ? "high" : percent >= 40 ? "medium" : percent >= 20 ? "low" : "very_low");
        module.addProperty("rf_state", rfState);
        module.addProperty("rf_strength", "full".equals(rfState) ? 62 : 78);
        return module;
    }

    private static JsonArray array(String... values) {
        JsonArray array = new JsonArray();
        List.of(values).forEach(array::add);
        return array;
    }

    private static JsonObject ok(JsonObject body, long now) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("time_server", now / 1000);
        reply.add("body", body);
        return reply;
    }

    private static JsonObject error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** A window or cover moving from one position toward its target at SPEED percent a second. */
    private static final class Opening {
        final String veluxType;
        int from;
        int target;
        long since;
        String mode = "auto";

        Opening(String veluxType) {
            this.veluxType = veluxType;
        }

        int position(long now) {
            long moved = Math.min(Math.abs(target - from), (now - since) * SPEED / 1000);
            return (int) (from + Integer.signum(target - from) * moved);
        }

        void moveTo(int position, long now) {
            from = position(now);
            target = position;
            since = now;
        }
    }
}

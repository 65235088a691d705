/*
 * Stand-in for the Kumo Cloud login service (geo-c.kumocloud.com) and the indoor units it lists: a plain cloud
 * that knows one account with an indoor unit and a headless station, and the units themselves, each answering
 * its local API on its own port of this machine. A unit checks each request's token (made from its password and
 * crypto serial) and answers an authentication error for a wrong one. A set command changes the unit's state; the
 * room temperature moves toward the setpoint of the mode.
 * Start: standin.KumoCloud <cloudPort> <firstUnitPort> [username] [password]
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class KumoCloud {

    /** One indoor unit: its cloud record and the state its local API reads and writes. */
    static class Unit {
        final String serial;
        final JsonObject record = new JsonObject();
        final JsonObject state;
        long lastMove = System.currentTimeMillis();

        Unit(String serial, String label, String cryptoSerial, String unitType, String password, JsonObject profile,
                JsonObject state) {
            this.serial = serial;
            this.state = state;
            record.addProperty("label", label);
            record.addProperty("cryptoSerial", cryptoSerial);
            record.addProperty("unitType", unitType);
            record.addProperty("password", password);
            record.add("reportedProfile", profile);
        }

        JsonObject status() {
            return state.getAsJsonObject("indoorUnit").getAsJsonObject("status");
        }

        /** Moves the room temperature toward the setpoint of the mode, 0.05 °C a second; ends an expired hold. */
        void move() {
            long now = System.currentTimeMillis();
            JsonObject s = status();
            double room = s.get("roomTemp").getAsDouble();
            double heat = s.get("spHeat").getAsDouble(), cool = s.get("spCool").getAsDouble();
            double target = switch (s.get("mode").getAsString()) {
                case "heat" -> Math.max(room, heat);
                case "cool", "dry" -> Math.min(room, cool);
                case "auto" -> Math.clamp(room, heat, Math.max(heat, cool));
                default -> room;
            };
            double step = (now - lastMove) / 1000.0 * 0.05;
            room = room < target ? Math.min(target, room + step) : Math.max(target, room - step);
            lastMove = now;
            s.addProperty("roomTemp", Math.round(room * 10) / 10.0);
            JsonObject sensor = state.getAsJsonObject("sensors").getAsJsonObject("0");
            sensor.addProperty("temperature", Math.round(room * 10) / 10.0);
            JsonObject hold = state.getAsJsonObject("mhk2").getAsJsonObject("hold").getAsJsonObject("mhk2");
            if (hold.get("endTime").getAsLong() > 0 && hold.get("endTime").getAsLong() < now / 1000) {
                hold.addProperty("endTime", 0);
            }
        }

        /**
         * Applies a command: leaves of c are written, an empty object asks for that whole section. The answer
         * has the shape of c with the values now held.
         */
        static JsonObject apply(JsonObject c, JsonObject state) {
            JsonObject r = new JsonObject();
            for (Map.Entry<String, JsonElement> e : c.entrySet()) {
                JsonElement held = state.get(e.getKey());
                if (e.getValue().isJsonObject() && held != null && held.isJsonObject()) {
                    JsonObject sub = e.getValue().getAsJsonObject();
                    r.add(e.getKey(), sub.isEmpty() ? held.deepCopy() : apply(sub, held.getAsJsonObject()));
                } else if (!e.getValue().isJsonObject()) {
                    state.add(e.getKey(), e.getValue());
                    r.add(e.getKey(), e.getValue());
                }
            }
            return r;
        }

        /** The token a client must send for this request: a hash over the unit's password and the request. */
        String token(byte[] data) {
            try {
                return token(data, MessageDigest.getInstance("SHA-256"));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        String token(byte[] data, MessageDigest digest) {
            digest.update(Base64.getDecoder().decode(record.get("password").getAsString()));
            byte[] dataHash = digest.digest(data);
            byte[] crypto = HexFormat.of().parseHex(record.get("cryptoSerial").getAsString());
            ByteBuffer buffer = ByteBuffer.allocate(88);
            buffer.put(HexFormat.of().parseHex("44c73283b498d432ff25f5c8e06a016aef931e68f0a00ea710e36e6338fb22db"));
            buffer.put(dataHash).put(new byte[] { 0x08, 0x40 }).put(new byte[13]).put(crypto[8]);
            buffer.put(crypto, 4, 4).put(crypto, 0, 4);
            return HexFormat.of().formatHex(digest.digest(buffer.array()));
        }

        synchronized String request(JsonObject body) {
            move();
            JsonObject c = body.getAsJsonObject("c");
            JsonObject r = c.isEmpty() ? state.deepCopy() : apply(c, state);
            JsonObject set = c.has("indoorUnit") ? c.getAsJsonObject("indoorUnit").getAsJsonObject("status") : null;
            if (set != null && !set.isEmpty()) {
                // a change at the unit holds until the next step of the thermostat's schedule, two hours on
                state.getAsJsonObject("mhk2").getAsJsonObject("hold").getAsJsonObject("mhk2").addProperty("endTime",
                        System.currentTimeMillis() / 1000 + 7200);
            }
            JsonObject answer = new JsonObject();
            answer.add("r", r);
            return answer.toString();
        }
    }

    final String username;
    final String password;
    final List<Unit> units = new ArrayList<>();

    KumoCloud(String username, String password) {
        this.username = username;
        this.password = password;
        units.add(new Unit("2134P005Q100015F", "Living Room", "a1b2c3d4e5f60718293a", "ductless",
                "c2VjcmV0LXVuaXQtcGFzc3dvcmQ=",
                JsonParser.parseString("""
                        {"has_heat_function":true,"has_dry_function":true,"has_ventilation_function":false,
                         "fan_speed_stages":4,"has_auto_fan_speed":true,"model":"MSZ-FH12NA"}""").getAsJsonObject(),
                JsonParser.parseString("""
                        {"indoorUnit":{"status":{"mode":"heat","standby":false,"roomTemp":19.5,"spHeat":21.0,
                           "spCool":24.0,"fanSpeed":"auto","vaneDir":"auto","filterDirty":false,"defrost":false,
                           "tempSource":"sensor0"}},
                         "mhk2":{"status":{"outdoorTemp":8.0,"outdoorHumid":70,"indoorHumid":44},
                           "hold":{"mhk2":{"endTime":0}},"schedule":{"enabled":"enabled"}},
                         "adapter":{"status":{"localNetwork":"home","receiverRelay":"MHK2","name":"Living Room",
                           "userHasModeHeat":true,"userhasModeDry":true,"runState":"normal","uptime":3600},
                           "info":{"firmwareVersion":"02.06.12"}},
                         "sensors":{"subsysActive":true,"systemEnabled":true,"scansCompleted":12,
                           "0":{"humidity":47,"temperature":19.5,"battery":90}}}""").getAsJsonObject()));
        units.add(new Unit("2134P005Q100016A", "Kumo Station", "0f1e2d3c4b5a69788796", "headless",
                "c3RhdGlvbi1wYXNzd29yZA==", new JsonObject(), units.getFirst().state.deepCopy()));
    }

    /** The login answer: element 2 holds the account's children, each with a zone table of its units. */
    String login() {
        JsonArray answer = new JsonArray();
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        answer.add(user);
        JsonObject token = new JsonObject();
        token.addProperty("token", UUID.randomUUID().toString());
        answer.add(token);
        JsonObject structure = new JsonObject();
        JsonArray children = new JsonArray();
        for (Unit unit : units) {
            JsonObject zoneTable = new JsonObject();
            zoneTable.add(unit.serial, unit.record);
            JsonObject child = new JsonObject();
            child.addProperty("label", unit.record.get("label").getAsString());
            child.add("zoneTable", zoneTable);
            children.add(child);
        }
        structure.add("children", children);
        answer.add(structure);
        return answer.toString();
    }

    static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static JsonObject read(byte[] data) {
        try {
            JsonElement body = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    public static void main(String[] args) throws IOException {
        int cloudPort = Integer.parseInt(args[0]);
        int firstUnitPort = Integer.parseInt(args[1]);
        start(cloudPort, firstUnitPort, args.length > 2 ? args[2] : "user@example.com",
                args.length > 3 ? args[3] : "secret");
        System.out.println("KumoCloud on port " + cloudPort + ", units from port " + firstUnitPort);
    }

    /** Starts the cloud and the units' servers (port 0: any free one); answers the servers, the cloud's first. */
    public static List<HttpServer> start(int cloudPort, int firstUnitPort, String username, String password)
            throws IOException {
        KumoCloud cloud = new KumoCloud(username, password);
        List<HttpServer> servers = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", cloudPort), 0);
        server.createContext("/login", exchange -> {
            JsonObject body = read(exchange.getRequestBody().readAllBytes());
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "");
            } else if (body.has("username") && body.has("password")
                    && cloud.username.equals(body.get("username").getAsString())
                    && cloud.password.equals(body.get("password").getAsString())) {
                reply(exchange, 200, cloud.login());
            } else {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"kumocloud\"");
                reply(exchange, 401, "{\"error\":\"Unauthorized\"}");
            }
        });
        servers.add(server);
        for (int i = 0; i < cloud.units.size(); i++) {
            Unit unit = cloud.units.get(i);
            HttpServer unitServer = HttpServer.create(
                    new InetSocketAddress("127.0.0.1", firstUnitPort == 0 ? 0 : firstUnitPort + i), 0);
            unit.record.addProperty("address", "127.0.0.1:" + unitServer.getAddress().getPort());
            unitServer.createContext("/api", exchange -> {
                byte[] data = exchange.getRequestBody().readAllBytes();
                JsonObject body = read(data);
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                if (!"PUT".equals(exchange.getRequestMethod()) || !body.has("c") || !body.get("c").isJsonObject()) {
                    reply(exchange, 400, "{\"_api_error\":\"bad_request\"}");
                } else if (!query.equals("m=" + unit.token(data))) {
                    reply(exchange, 200, "{\"_api_error\":\"device_authentication_error\"}");
                } else {
                    reply(exchange, 200, unit.request(body));
                }
            });
            servers.add(unitServer);
        }
        servers.forEach(HttpServer::start);
        return servers;
    }
}

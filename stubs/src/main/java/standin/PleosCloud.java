/*
 * Stand-in for the Pleos vehicle cloud (part 008's outside party): personal-token sign-in, the consent list, the
 * current data of each car (which drives for 20 minutes, then charges while plugged in for 40, again and again; it
 * reports a new snapshot each minute) and the trip history of the last 90 days (a trip at 08:00 and 17:30 each day;
 * a history query takes a quarter of a second).
 * Tokens expire, each car answers a limited number of data requests a minute (then 429 with Retry-After).
 * Run: standin.PleosCloud <port> <clientId> <clientSecret> <vin> [<vin> ...]
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PleosCloud {

    private static final int HISTORY_DAYS = 90;
    private static final LocalTime[] TRIP_STARTS = { LocalTime.of(8, 0), LocalTime.of(17, 30) };

    private static final Gson GSON = new Gson();
    private final String clientId;
    private final String clientSecret;
    private final Limits limits;
    private final Map<String, Instant> tokens = new HashMap<>();
    private final Map<String, Car> cars = new LinkedHashMap<>();
    private final HttpServer server;

    /**
     * How long a token lives, how many data requests a car answers in how many seconds, how often a car reports,
     * how long a history query takes.
     */
    public record Limits(long tokenSeconds, int requests, long perSeconds, long reportSeconds, long historyMillis) {
    }

    public PleosCloud(int port, String clientId, String clientSecret, List<String> vins, Limits limits)
            throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.limits = limits;
        for (int i = 0; i < vins.size(); i++) {
            cars.put(vins.get(i), new Car(vins.get(i), i, limits.reportSeconds()));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        PleosCloud cloud = new PleosCloud(Integer.parseInt(args[0]), args[1], args[2],
                List.of(args).subList(3, args.length), new Limits(3600, 60, 60, 60, 250));
        cloud.start();
        System.out.println("PleosCloud listening on 127.0.0.1:" + cloud.getPort());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod()) && "/v1/auth/personal-token".equals(path)) {
                signIn(exchange);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            Instant expiry = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (expiry == null || expiry.isBefore(Instant.now())) {
                error(exchange, 401, "4011", "Access token is invalid or expired");
                return;
            }
            if ("/v1/vehicles/consent".equals(path)) {
                JsonArray list = new JsonArray();
                cars.values().forEach(car -> list.add(car.consent()));
                JsonObject data = new JsonObject();
                data.add("vehicles", list);
                send(exchange, 200, data);
                return;
            }
            String[] parts = path.split("/", 5); // "", v1, vehicles, vin, endpoint
            Car car = parts.length == 5 && "vehicles".equals(parts[2]) ? cars.get(parts[3]) : null;
            if (car == null) {
                error(exchange, 404, "4044", "Vehicle not found");
                return;
            }
            long retryAfter = car.throttle(limits.requests(), limits.perSeconds());
            if (retryAfter > 0) {
                exchange.getResponseHeaders().add("Retry-After", Long.toString(retryAfter));
                error(exchange, 429, "4290", "Too many requests");
                return;
            }
            switch (parts[4]) {
                case "batteries", "powertrains", "driving", "status", "locations" -> send(exchange, 200,
                        car.current(parts[4]));
                case "powertrains/data", "speed", "driving/data", "status/data" -> history(exchange, car);
                default -> error(exchange, 404, "4040", "Unknown API path");
            }
        }
    }

    private void signIn(HttpExchange exchange) throws IOException {
        JsonObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            error(exchange, 400, "4000", "Invalid request body");
            return;
        }
        if (!clientId.equals(string(body, "clientId")) || !clientSecret.equals(string(body, "clientSecret"))) {
            error(exchange, 401, "4010", "Invalid client credentials");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, Instant.now().plusSeconds(limits.tokenSeconds()));
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", token);
        send(exchange, 200, data);
    }

    /** Trips inside [startDate, endDate] (yyyyMMdd, at most 7 days apart, within the kept 90 days). */
    private void history(HttpExchange exchange, Car car) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        LocalDate start;
        LocalDate end;
        ZoneId zone;
        try {
            start = LocalDate.parse(query.getOrDefault("startDate", ""), DateTimeFormatter.BASIC_ISO_DATE);
            end = LocalDate.parse(query.getOrDefault("endDate", ""), DateTimeFormatter.BASIC_ISO_DATE);
            zone = ZoneId.of(query.getOrDefault("zoneId", "UTC"));
        } catch (DateTimeException e) {
            error(exchange, 400, "4000", "startDate, endDate and zoneId are required");
            return;
        }
        long days = ChronoUnit.DAYS.between(start, end);
        if (days < 0 || days > 7) {
            error(exchange, 400, "4001", "The period must be 0 to 7 days");
            return;
        }
        if (start.isBefore(LocalDate.now(zone).minusDays(HISTORY_DAYS))) {
            error(exchange, 400, "4002", "startDate is outside the kept history");
            return;
        }
        JsonArray trips = new JsonArray();
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            for (LocalTime time : TRIP_STARTS) {
                Instant begin = day.atTime(time).atZone(zone).toInstant();
                if (begin.plusSeconds(1800).isBefore(Instant.now())) {
                    trips.add(car.trip(begin));
                }
            }
        }
        try {
            Thread.sleep(limits.historyMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (trips.isEmpty()) {
            error(exchange, 404, "4045", "No data for the period");
            return;
        }
        JsonObject data = new JsonObject();
        data.add("trips", trips);
        send(exchange, 200, data);
    }

    private void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        if (status == 401) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer realm=\"pleos\"");
        }
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject root = new JsonObject();
        root.add("error", error);
        write(exchange, status, root);
    }

    private void send(HttpExchange exchange, int status, JsonObject data) throws IOException {
        JsonObject root = new JsonObject();
        root.add("data", data);
        write(exchange, status, root);
    }

    private void write(HttpExchange exchange, int status, JsonObject root) throws IOException {
        byte[] body = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String string(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : "";
    }

    /** One car: its state moves on a minute at a time up to its latest report. */
    private static class Car {
        final String vin;
        final long reportSeconds;
        Instant simulated;
        Instant reported;
        double soc;
        double odometer;
        double latitude;
        double longitude;
        double heading;
        int minute;
        Instant windowStart = Instant.EPOCH;
        int requestsInWindow;

        Car(String vin, int index, long reportSeconds) {
            this.vin = vin;
            this.reportSeconds = reportSeconds;
            this.reported = lastReport();
            this.simulated = reported;
            this.soc = 62 + 7 * index;
            this.odometer = 12840.5 + 1000 * index;
            this.latitude = 37.5665 + 0.01 * index;
            this.longitude = 126.978;
            this.heading = 90;
        }

        boolean driving() {
            return minute % 60 < 20;
        }

        /** Driving: 0.9 km and 0.25 % a minute; parked: plugged in, 0.5 % a minute up to 80 %. */
        void advance() {
            reported = lastReport();
            while (simulated.isBefore(reported)) {
                simulated = simulated.plus(1, ChronoUnit.MINUTES);
                minute++;
                if (driving()) {
                    soc = Math.max(0, soc - 0.25);
                    odometer += 0.9;
                    heading = (heading + 15) % 360;
                    latitude += 0.009 * Math.cos(Math.toRadians(heading)) / 111;
                    longitude += 0.9 * Math.sin(Math.toRadians(heading)) / 88;
                } else if (soc < 80) {
                    soc = Math.min(80, soc + 0.5);
                }
            }
        }

        Instant lastReport() {
            long now = Instant.now().getEpochSecond();
            return Instant.ofEpochSecond(now - now % reportSeconds);
        }

        /** Seconds until the allowance is back, or 0 when the request may go on. */
        long throttle(int limit, long perSeconds) {
            Instant now = Instant.now();
            Instant windowEnd = windowStart.plusSeconds(perSeconds);
            if (!now.isBefore(windowEnd)) {
                windowStart = now;
                windowEnd = now.plusSeconds(perSeconds);
                requestsInWindow = 0;
            }
            if (++requestsInWindow <= limit) {
                return 0;
            }
            return (ChronoUnit.MILLIS.between(now, windowEnd) + 999) / 1000;
        }

        JsonObject consent() {
            JsonObject vehicle = new JsonObject();
            vehicle.addProperty("vin", vin);
            vehicle.addProperty("nickname", "");
            vehicle.addProperty("name", "CV1");
            vehicle.addProperty("type", "EV");
            vehicle.addProperty("sellname", "EV6 Long Range");
            return vehicle;
        }

        JsonObject current(String endpoint) {
            advance();
            boolean driving = driving();
            boolean charging = !driving && soc < 80;
            JsonObject data = new JsonObject();
            data.addProperty("timestamp", reported.toString());
            switch (endpoint) {
                case "batteries" -> {
                    JsonObject charge = object(data, "charge");
                    charge.addProperty("plugin", driving ? "DISCONNECTED" : "CONNECTED");
                    charge.addProperty("status", charging ? "CHARGING" : "NOT_CHARGING");
                    charge.addProperty("charging", charging);
                    charge.addProperty("stateOfCharge", round(soc));
                    charge.addProperty("batteryCapacity", 77.4);
                    JsonObject target = object(charge, "targetStateOfCharge");
                    target.addProperty("standard", 80);
                    target.addProperty("quick", 0.9);
                    charge.addProperty("remainTime", charging ? (int) Math.ceil((80 - soc) / 0.5) : 0);
                }
                case "powertrains" -> {
                    JsonArray batteries = array(data, "batteries");
                    batteries.add(entry("main", "remainRatio", round(soc)));
                    batteries.add(entry("aux", "remainRatio", 92));
                    JsonObject range = entry("ev", "value", Math.round(soc * 4.9));
                    range.addProperty("unit", "km");
                    array(data, "distanceToEmpties").add(range);
                }
                case "driving" -> {
                    JsonObject ignition = object(data, "ignition");
                    ignition.addProperty("status", driving ? "ON" : "OFF");
                    JsonArray details = array(ignition, "ignitionDetails");
                    for (String type : new String[] { "acc", "ign1", "ign3" }) {
                        details.add(entry(type, "status", driving ? "ON" : "OFF"));
                    }
                    data.addProperty("sleepMode", driving ? "off" : "on");
                    JsonObject odometer = object(data, "odometer");
                    odometer.addProperty("value", round(this.odometer));
                    odometer.addProperty("unit", "km");
                    object(data, "transmission").addProperty("parkingPosition", !driving);
                }
                case "status" -> {
                    JsonArray doors = array(data, "doors");
                    doors.add(pair("CLOSED", "CLOSED"));
                    doors.add(pair("CLOSED", "CLOSED"));
                    data.addProperty("hood", "CLOSED");
                    data.addProperty("trunk", "CLOSED");
                    data.addProperty("sunroof", "CLOSED");
                    array(data, "warnings").add("WASHER_FLUID_LOW");
                    JsonArray tire = array(data, "tire");
                    tire.add(pair(25, 25));
                    tire.add(pair(24, 255));
                    tire.forEach(row -> row.getAsJsonObject().addProperty("unit", "bar"));
                    JsonObject climate = object(data, "climateControl");
                    climate.addProperty("mode", driving ? "AUTO" : "OFF");
                    climate.addProperty("status", driving ? "on" : "off");
                    climate.addProperty("speed", driving ? 3 : 0);
                    temperature(object(climate, "temperature"), 22);
                    object(data, "windshield").addProperty("defrost", "off");
                    data.addProperty("steeringWheelHeat", "off");
                    temperature(object(data, "outsideTemperature"), 14.5);
                    JsonArray seats = array(data, "seats");
                    seats.add(pair(seat(driving ? "LEVEL1" : "OFF"), seat("OFF")));
                    seats.add(pair(seat("OFF"), seat("OFF")));
                }
                default -> { // locations
                    JsonObject location = object(data, "location");
                    location.addProperty("latitude", Math.round(latitude * 1e6) / 1e6);
                    location.addProperty("longitude", Math.round(longitude * 1e6) / 1e6);
                    location.addProperty("altitude", 38);
                    location.addProperty("heading", heading);
                    JsonObject speed = object(location, "speed");
                    speed.addProperty("value", driving ? 54 : 0);
                    speed.addProperty("unit", "kph");
                    location.addProperty("type", 0);
                }
            }
            return data;
        }

        JsonObject trip(Instant begin) {
            JsonObject trip = new JsonObject();
            trip.addProperty("startTime", begin.toString());
            trip.addProperty("endTime", begin.plusSeconds(1800).toString());
            trip.addProperty("distance", 18);
            return trip;
        }

        private static double round(double value) {
            return Math.round(value * 10) / 10.0;
        }

        private static JsonObject object(JsonObject parent, String name) {
            JsonObject child = new JsonObject();
            parent.add(name, child);
            return child;
        }

        private static JsonArray array(JsonObject parent, String name) {
            JsonArray child = new JsonArray();
            parent.add(name, child);
            return child;
        }

        private static JsonObject entry(String type, String name, Object value) {
            JsonObject entry = new JsonObject();
            entry.addProperty("type", type);
            entry.add(name, GSON.toJsonTree(value));
            return entry;
        }

        private static JsonObject pair(Object left, Object right) {
            JsonObject pair = new JsonObject();
            pair.add("left", GSON.toJsonTree(left));
            pair.add("right", GSON.toJsonTree(right));
            return pair;
        }

        private static JsonObject seat(String heat) {
            JsonObject seat = new JsonObject();
            seat.addProperty("heat", heat);
            seat.addProperty("ventilation", "OFF");
            return seat;
        }

        private static void temperature(JsonObject temperature, double value) {
            temperature.addProperty("value", value);
            temperature.addProperty("unit", "C");
        }
    }
}

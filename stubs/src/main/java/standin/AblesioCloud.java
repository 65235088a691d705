/*
 * Stand-in for the meter-reading cloud service of part 001 (ablesio): one account with its meters, readings kept
 * in memory. It takes submitted readings, answers the expectation from the last reading, computes the forecast
 * (annual estimate, 12-month consumption and cost) and, for a tank meter, the tank block; a meter is due when its
 * last reading is older than 30 days.
 * Start: standin.AblesioCloud <port> <apiKey> <price per unit> <id,number,type,unit[,tank capacity]>...
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AblesioCloud {

    private static final ZoneId BERLIN = ZoneId.of("Europe/Berlin");
    private static final DateTimeFormatter SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    record Reading(ZonedDateTime at, double value) {
    }

    static class Meter {
        final String id;
        final String number;
        final String type;
        final String unit;
        final double tankCapacity;
        final List<Reading> readings = new ArrayList<>();

        Meter(String spec) {
            String[] f = spec.split(",");
            id = f[0];
            number = f[1];
            type = f[2];
            unit = f[3];
            tankCapacity = f.length > 4 ? Double.parseDouble(f[4]) : 0;
        }

        boolean isTank() {
            return tankCapacity > 0;
        }

        Reading last() {
            return readings.get(readings.size() - 1);
        }
    }

    private final String apiKey;
    private final double price;
    private final Map<String, Meter> meters = new LinkedHashMap<>();
    private final HttpServer server;

    public AblesioCloud(int port, String apiKey, double price, List<String> meterSpecs) throws IOException {
        this.apiKey = apiKey;
        this.price = price;
        ZonedDateTime now = ZonedDateTime.now(BERLIN).withNano(0);
        for (String spec : meterSpecs) {
            Meter meter = new Meter(spec);
            // a year of monthly readings, the last one 35 days old: the meter starts due
            for (int i = 12; i >= 0; i--) {
                int days = 35 + 30 * i;
                double value = meter.isTank() ? meter.tankCapacity * 0.9 - 5.0 * (365 + 35 - days)
                        : 1000 + 10.0 * (365 + 35 - days);
                meter.readings.add(new Reading(now.minusDays(days), value));
            }
            meters.put(meter.id, meter);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/meters", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                send(exchange, 401, error("Ungültiger API-Schlüssel"));
                return;
            }
            String[] path = exchange.getRequestURI().getPath().substring("/v1/meters".length()).split("/");
            if (path.length <= 1) {
                JsonArray list = new JsonArray();
                meters.values().forEach(m -> list.add(describe(m)));
                JsonObject body = new JsonObject();
                body.add("meters", list);
                send(exchange, 200, body);
                return;
            }
            Meter meter = meters.get(path[1]);
            String what = path.length > 2 ? path[2] : "";
            if (meter == null) {
                send(exchange, 404, error("Zähler unbekannt"));
            } else if ("POST".equals(exchange.getRequestMethod()) && "readings".equals(what)) {
                submit(exchange, meter);
            } else if ("readings".equals(what)) {
                JsonArray list = new JsonArray();
                for (int i = meter.readings.size() - 1; i >= 0; i--) {
                    list.add(reading(meter.readings.get(i)));
                }
                JsonObject body = new JsonObject();
                body.add("readings", list);
                send(exchange, 200, body);
            } else if ("forecast".equals(what)) {
                JsonObject body = new JsonObject();
                body.add("forecast", forecast(meter));
                send(exchange, 200, body);
            } else if ("expectation".equals(what)) {
                JsonObject expectation = new JsonObject();
                expectation.addProperty("has_expectation", !meter.isTank() && !meter.readings.isEmpty());
                if (!meter.readings.isEmpty()) {
                    expectation.addProperty("last_value", meter.last().value());
                }
                JsonObject body = new JsonObject();
                body.add("expectation", expectation);
                send(exchange, 200, body);
            } else {
                send(exchange, 404, error("Unbekannte Anfrage"));
            }
        }
    }

    private void submit(HttpExchange exchange, Meter meter) throws IOException {
        JsonElement value;
        try {
            value = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("value");
            Reading reading = new Reading(ZonedDateTime.now(BERLIN).withNano(0), value.getAsDouble());
            meter.readings.add(reading);
            JsonObject body = new JsonObject();
            body.add("reading", reading(reading));
            send(exchange, 201, body);
        } catch (RuntimeException e) {
            send(exchange, 422, error("Kein gültiger Zählerstand"));
        }
    }

    private JsonObject describe(Meter meter) {
        JsonObject m = new JsonObject();
        m.addProperty("id", meter.id);
        m.addProperty("meter_number", meter.number);
        m.addProperty("type", meter.type);
        m.addProperty("unit", meter.unit);
        m.addProperty("due", meter.readings.isEmpty()
                || meter.last().at().isBefore(ZonedDateTime.now(BERLIN).minusDays(30)));
        return m;
    }

    private static JsonObject reading(Reading reading) {
        JsonObject r = new JsonObject();
        r.addProperty("value", reading.value());
        r.addProperty("created_at", SQL.format(reading.at()));
        return r;
    }

    private JsonObject forecast(Meter meter) {
        JsonObject forecast = new JsonObject();
        List<Reading> readings = meter.readings;
        double days = readings.size() < 2 ? 0
                : Duration.between(readings.get(0).at(), meter.last().at()).toMinutes() / 1440.0;
        forecast.addProperty("available", days > 0);
        if (days <= 0) {
            return forecast;
        }
        double used = 0;
        for (int i = 1; i < readings.size(); i++) {
            double step = readings.get(i).value() - readings.get(i - 1).value();
            // a tank's level falls with use; a rise is a delivery
            used += meter.isTank() ? Math.max(0, -step) : step;
        }
        double daily = used / days;
        double annual = round(daily * 365, 1);
        JsonObject basis = new JsonObject();
        basis.addProperty("annual_estimate", annual);
        forecast.add("basis", basis);
        JsonArray windows = new JsonArray();
        JsonObject m12 = new JsonObject();
        m12.addProperty("key", "m12");
        m12.addProperty("consumption", annual);
        m12.addProperty("cost", round(annual * price, 2));
        windows.add(m12);
        forecast.add("windows", windows);
        if (meter.isTank()) {
            forecast.add("tank", tank(meter, daily));
        }
        return forecast;
    }

    private JsonObject tank(Meter meter, double daily) {
        double sinceLast = Duration.between(meter.last().at(), ZonedDateTime.now(BERLIN)).toMinutes() / 1440.0;
        double level = Math.max(0, meter.last().value() - daily * sinceLast);
        double percent = round(100 * level / meter.tankCapacity, 1);
        JsonObject tank = new JsonObject();
        tank.addProperty("available", true);
        tank.addProperty("level_today_l", round(level, 0));
        tank.addProperty("percent", percent);
        double runoutDays = daily > 0 ? level / daily : Double.POSITIVE_INFINITY;
        tank.addProperty("runout_beyond", runoutDays > 365);
        if (runoutDays <= 365) {
            tank.addProperty("runout_label", LocalDate.now(BERLIN).plusDays((long) runoutDays)
                    .format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
        }
        if (percent < 30) {
            JsonObject reorder = new JsonObject();
            reorder.addProperty("liters", round(meter.tankCapacity - level, 0));
            tank.add("reorder", reorder);
        }
        return tank;
    }

    private static double round(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    private static void send(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: standin.AblesioCloud <port> <apiKey> <price> <id,number,type,unit[,tank capacity]>...");
            System.exit(2);
        }
        AblesioCloud cloud = new AblesioCloud(Integer.parseInt(args[0]), args[1], Double.parseDouble(args[2]),
                List.of(args).subList(3, args.length));
        System.out.println("AblesioCloud listening on 127.0.0.1:" + cloud.getPort());
    }
}

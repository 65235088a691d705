/*
 * Talks to the Pleos REST API with Jetty and Gson: the public methods check their arguments, build
 * a path and call requestData, which logs in when no token is held and repeats the request once
 * after a 401 or 403. Every reply goes through parseData, which turns a non-2xx status into a
 * PleosApiException with the API error code and any Retry-After delay, and otherwise returns the
 * object under the data key. The token is the only mutable state, and the public methods are
 * synchronized so that only one thread at a time reads, clears or replaces it.
 */
package org.openhab.binding.pleos.internal.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Small client for the Pleos API.
 *
 * <p>Successful responses carry their payload in a <code>data</code> envelope.</p>
 */
@NonNullByDefault
public class PleosApiClient {

    private static final String DEFAULT_BASE_URL = "https://api.pleos.ai";
    private static final long REQUEST_TIMEOUT_SECONDS = 20;
    /**
     * Caps a Retry-After wait at fifteen minutes, so a server value of 3600 is reported as 900.
     */
    private static final long MAX_RETRY_AFTER_SECONDS = 15 * 60;
    /**
     * Writes dates as yyyyMMdd with no separators, for the startDate and endDate query parameters.
     */
    private static final DateTimeFormatter API_DATE_FORMAT = DateTimeFormatter.BASIC_ISO_DATE;
    /**
     * Allow-lists of path suffixes: only these may follow the VIN, so callers cannot reach other
     * API paths.
     */
    private static final Set<String> CURRENT_ENDPOINTS = Set.of("batteries", "powertrains", "locations", "driving",
            "status", "freezer");
    private static final Set<String> HISTORY_ENDPOINTS = Set.of("powertrains/data", "speed", "driving/data",
            "status/data");

    private final HttpClient httpClient;
    private final Gson gson = new Gson();
    private final String baseUrl;
    private final String brand;
    private final String clientId;
    private final String clientSecret;

    /**
     * Empty until the first request logs in, and cleared again when the server rejects it;
     * requestData treats a blank value as not logged in.
     */
    private String accessToken = "";

    public PleosApiClient(HttpClient httpClient, String brand, String clientId, String clientSecret) {
        this(httpClient, DEFAULT_BASE_URL, brand, clientId, clientSecret);
    }

    /**
     * Creates a Pleos API client with a caller-provided base URL and shared HTTP client.
     *
     * @param httpClient the OpenHAB-managed HTTP client
     * @param baseUrl the Pleos API base URL
     * @param brand the Pleos brand header value
     * @param clientId the personal-token client id
     * @param clientSecret the personal-token client secret
     */
    PleosApiClient(HttpClient httpClient, String baseUrl, String brand, String clientId, String clientSecret) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.brand = brand;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Reads the consented vehicle list. A missing vehicles array gives an empty list, entries that
     * are not objects or have a blank VIN are skipped, other missing fields become empty strings,
     * and the returned list is unmodifiable.
     */
    public synchronized List<PleosVehicle> getVehicles() throws PleosApiException {
        JsonObject data = requestData("/v1/vehicles/consent");

        JsonArray vehicles = getArray(data, "vehicles");
        List<PleosVehicle> result = new ArrayList<>();
        for (JsonElement element : vehicles) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject vehicle = element.getAsJsonObject();
            String vin = getString(vehicle, "vin");
            if (!vin.isBlank()) {
                result.add(new PleosVehicle(vin, getString(vehicle, "nickname"), getString(vehicle, "name"),
                        getString(vehicle, "type"), getString(vehicle, "sellname")));
            }
        }
        return List.copyOf(result);
    }

    public synchronized JsonObject getVehicleData(String vin, String endpoint) throws PleosApiException {
        validateVin(vin);
        if (!CURRENT_ENDPOINTS.contains(endpoint)) {
            throw new PleosApiException(0, "INVALID_REQUEST", "Invalid vehicle API path");
        }
        return requestData("/v1/vehicles/" + vin + "/" + endpoint);
    }

    public synchronized JsonObject getHistoricalVehicleData(String vin, String endpoint, LocalDate startDate,
            LocalDate endDate, ZoneId zoneId) throws PleosApiException {
        validateVin(vin);
        // The span is counted in whole days: start and end on the same day gives 0, an end eight
        // days after the start gives 8 and is rejected, and an end before the start gives a
        // negative count and is rejected too.
        long days = ChronoUnit.DAYS.between(startDate, endDate);
        if (!HISTORY_ENDPOINTS.contains(endpoint) || days < 0 || days > 7) {
            throw new PleosApiException(0, "INVALID_REQUEST", "Invalid historical vehicle API request");
        }
        String query = "?startDate=" + API_DATE_FORMAT.format(startDate) + "&endDate="
                + API_DATE_FORMAT.format(endDate) + "&zoneId=" + zoneId.getId();
        return requestData("/v1/vehicles/" + vin + "/" + endpoint + query);
    }

    private JsonObject requestData(String path) throws PleosApiException {
        if (accessToken.isBlank()) {
            authenticate();
        }

        ContentResponse response = sendGet(path);
        // A 401 or 403 may mean the token has expired, so it is dropped and replaced once; a
        // second rejection is not retried and reaches parseData, which throws.
        if (response.getStatus() == 401 || response.getStatus() == 403) {
            accessToken = "";
            authenticate();
            response = sendGet(path);
        }
        return parseData(response);
    }

    /**
     * Exchanges the client id and secret, sent as a JSON POST body, for a token. An error status
     * throws from parseData and leaves accessToken unchanged, and a success without accessToken
     * throws INVALID_RESPONSE.
     */
    private void authenticate() throws PleosApiException {
        JsonObject body = new JsonObject();
        body.addProperty("clientId", clientId);
        body.addProperty("clientSecret", clientSecret);

        Request request = httpClient.newRequest(baseUrl + "/v1/auth/personal-token").method(HttpMethod.POST)
                .header("Brand", brand).header(HttpHeader.CONTENT_TYPE, "application/json")
                .timeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .content(new StringContentProvider("application/json", gson.toJson(body), StandardCharsets.UTF_8));

        JsonObject data = parseData(send(request));
        accessToken = getString(data, "accessToken");
        if (accessToken.isBlank()) {
            throw new PleosApiException(200, "INVALID_RESPONSE", "Pleos did not return an access token");
        }
    }

    private ContentResponse sendGet(String path) throws PleosApiException {
        Request request = httpClient.newRequest(baseUrl + path).method(HttpMethod.GET).header("Brand", brand)
                .header(HttpHeader.AUTHORIZATION, "Bearer " + accessToken).header(HttpHeader.ACCEPT, "application/json")
                .timeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        return send(request);
    }

    private static void validateVin(String vin) throws PleosApiException {
        // Only letters and digits pass, so an empty VIN, spaces, slashes or query characters are
        // refused before any URL is built.
        if (!vin.matches("[A-Za-z0-9]+")) {
            throw new PleosApiException(0, "INVALID_REQUEST", "Invalid VIN");
        }
    }

    private ContentResponse send(Request request) throws PleosApiException {
        try {
            return request.send();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PleosApiException("Pleos request was interrupted", e);
        } catch (Exception e) {
            throw new PleosApiException("Pleos request failed", e);
        }
    }

    private JsonObject parseData(ContentResponse response) throws PleosApiException {
        JsonObject root;
        try {
            JsonElement element = JsonParser.parseString(response.getContentAsString());
            // A body that parses but is not an object, such as an array, is treated as an empty
            // object, so it ends below as an error or a missing-data failure.
            root = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            // Parsing comes before the status check, so an error reply with an unparseable body
            // comes out as INVALID_RESPONSE with its status rather than as HTTP_ERROR.
            throw new PleosApiException(response.getStatus(), "INVALID_RESPONSE", "Pleos returned invalid JSON");
        }

        if (response.getStatus() < 200 || response.getStatus() >= 300) {
            JsonObject error = getObject(root, "error");
            String code = getString(error, "code");
            String message = getString(error, "message");
            throw new PleosApiException(response.getStatus(), code.isBlank() ? "HTTP_ERROR" : code,
                    message.isBlank() ? "Pleos request failed" : message, retryAfterSeconds(response));
        }

        JsonObject data = getObject(root, "data");
        // A data key that is present but not an object still passes and yields an empty object;
        // only a reply with no data key at all is refused.
        if (data.size() == 0 && !root.has("data")) {
            throw new PleosApiException(response.getStatus(), "INVALID_RESPONSE", "Pleos response has no data");
        }
        return data;
    }

    /**
     * Returns a delay only for status 429. The header may hold seconds or an HTTP date, and both
     * are clamped to 1..900 seconds, so a date already past gives 1; a missing or unreadable
     * header gives 0.
     */
    private static long retryAfterSeconds(ContentResponse response) {
        if (response.getStatus() != 429) {
            return 0;
        }
        String value = response.getHeaders().get(HttpHeader.RETRY_AFTER);
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Math.clamp(Long.parseLong(value), 1, MAX_RETRY_AFTER_SECONDS);
        } catch (NumberFormatException e) {
            try {
                long seconds = Duration.between(Instant.now(),
                        ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()).getSeconds();
                return Math.clamp(seconds, 1, MAX_RETRY_AFTER_SECONDS);
            } catch (DateTimeParseException ignored) {
                return 0;
            }
        }
    }

    /**
     * These helpers never return null: a member that is absent or of the wrong type becomes an
     * empty object, array or string, so the parsing code needs no null checks.
     */
    private static JsonObject getObject(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray getArray(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() && element.isJsonPrimitive() ? element.getAsString() : "";
    }
}

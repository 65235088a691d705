/*
 * Sends the account's requests to the metering API: four GET calls read the meter list and, per
 * meter id, readings, forecast and expected range, and submitReading posts a new value. Every call
 * goes through call, which adds the bearer key and a 20-second timeout, sends, parses the reply as
 * a JSON object and turns each failure into an AblesioApiException. Status 0 in that exception
 * means no reply came back; otherwise it carries the HTTP status.
 */
package org.openhab.binding.ablesio.internal;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Der Zugang zur ablesio-API: jede Anfrage trägt den API-Schlüssel des Kontos.
 */
@NonNullByDefault
public class AblesioApi {

    public static final String BASE_URL = "https://api.ablesio.de/v1";

    private final HttpClient httpClient;
    private final String apiKey;

    public AblesioApi(HttpClient httpClient, String apiKey) {
        this.httpClient = httpClient;
        this.apiKey = apiKey;
    }

    public JsonObject getMeters() throws AblesioApiException {
        return call(HttpMethod.GET, "/meters", null);
    }

    public JsonObject getReadings(String meterId) throws AblesioApiException {
        return call(HttpMethod.GET, "/meters/" + meterId + "/readings", null);
    }

    public JsonObject getForecast(String meterId) throws AblesioApiException {
        return call(HttpMethod.GET, "/meters/" + meterId + "/forecast", null);
    }

    public JsonObject getExpectedRange(String meterId) throws AblesioApiException {
        return call(HttpMethod.GET, "/meters/" + meterId + "/expectation", null);
    }

    public JsonObject submitReading(String meterId, double value) throws AblesioApiException {
        JsonObject body = new JsonObject();
        // The posted body is a single field, for example {"value":5000.5}.
        body.addProperty("value", value);
        return call(HttpMethod.POST, "/meters/" + meterId + "/readings", body);
    }

    private JsonObject call(HttpMethod method, String path, @Nullable JsonObject body) throws AblesioApiException {
        Request request = httpClient.newRequest(BASE_URL + path).method(method)
                .header("Authorization", "Bearer " + apiKey).timeout(20, TimeUnit.SECONDS);
        // Only submitReading passes a body; GET requests go out with none.
        if (body != null) {
            request.content(new StringContentProvider("application/json", body.toString(), StandardCharsets.UTF_8));
        }
        ContentResponse response;
        try {
            response = request.send();
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the throw, so a cancel(true) from the
            // account's schedule still reaches the refreshing thread.
            Thread.currentThread().interrupt();
            throw new AblesioApiException(0, "unterbrochen");
        } catch (TimeoutException | ExecutionException e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // passing null on.
            throw new AblesioApiException(0, String.valueOf(e.getMessage()));
        }
        JsonObject json;
        try {
            // The body is parsed before the status is checked, so an error reply that is not JSON
            // surfaces as "unlesbare Antwort" with its real status; IllegalStateException covers
            // JSON that is not an object.
            json = JsonParser.parseString(response.getContentAsString()).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new AblesioApiException(response.getStatus(), "unlesbare Antwort");
        }
        // Any status of 300 or more, redirects included, is a failure; the body's "error" text is
        // preferred over the HTTP reason phrase.
        if (response.getStatus() >= 300) {
            throw new AblesioApiException(response.getStatus(),
                    json.has("error") ? AblesioAccountHandler.str(json, "error") : response.getReason());
        }
        return json;
    }
}

/*
 * Connects a thing to a generative text service over HTTP. initialize rejects a blank API key;
 * otherwise it sets UNKNOWN and, on the scheduler, lists the models and goes ONLINE only if
 * "models/" plus the configured model is among them. A string command on the prompt channel is
 * sent, also on the scheduler, as a generateContent request. The joined text of the first
 * candidate is published on the response channel. Every call goes through send, which adds the key
 * header and timeout and turns non-200 answers, timeouts, transport errors and interrupts into
 * GeminiCallException. Callers turn that exception into OFFLINE with COMMUNICATION_ERROR.
 */
package org.openhab.binding.gemini.internal;

import static org.openhab.binding.gemini.internal.GeminiBindingConstants.*;

import java.nio.charset.StandardCharsets;
import java.util.List;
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
import org.openhab.binding.gemini.internal.api.dto.GeminiContent;
import org.openhab.binding.gemini.internal.api.dto.GeminiPart;
import org.openhab.binding.gemini.internal.api.dto.request.GeminiGenerateContentRequest;
import org.openhab.binding.gemini.internal.api.dto.request.GeminiGenerationConfig;
import org.openhab.binding.gemini.internal.api.dto.response.GeminiCandidate;
import org.openhab.binding.gemini.internal.api.dto.response.GeminiGenerateContentResponse;
import org.openhab.binding.gemini.internal.api.dto.response.GeminiModel;
import org.openhab.binding.gemini.internal.api.dto.response.GeminiModelsResponse;
import org.openhab.core.io.net.http.HttpClientFactory;
import org.openhab.core.library.types.StringType;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The {@link GeminiHandler} checks the account's key and model, and sends each prompt to the model.
 *
 */
@NonNullByDefault
public class GeminiHandler extends BaseThingHandler {

    private final Logger logger = LoggerFactory.getLogger(GeminiHandler.class);
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient httpClient;

    /**
     * Holds defaults until initialize replaces it; the scheduled checkAccount and prompt tasks
     * read whatever configuration is current when they run.
     */
    private GeminiConfiguration config = new GeminiConfiguration();

    public GeminiHandler(Thing thing, HttpClientFactory httpClientFactory) {
        super(thing);
        // The shared common client comes from the factory; this handler never starts or stops it.
        this.httpClient = httpClientFactory.getCommonHttpClient();
    }

    @Override
    public void initialize() {
        config = getConfigAs(GeminiConfiguration.class);
        if (config.apiKey.isBlank()) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR, "The API key is not set.");
            // With a blank key no account check is scheduled, so the thing stays in the
            // configuration error.
            return;
        }
        updateStatus(ThingStatus.UNKNOWN);
        // Runs off the calling thread because the request can block for up to requestTimeout
        // seconds.
        scheduler.execute(this::checkAccount);
    }

    private void checkAccount() {
        try {
            GeminiModelsResponse response = mapper.readValue(send(HttpMethod.GET, "/models", null),
                    GeminiModelsResponse.class);
            List<GeminiModel> models = response.models();
            // The list names models with a "models/" prefix, so a configured model "x" is looked
            // for as "models/x".
            String wanted = "models/" + config.model;
            // A missing models list counts as the model being unavailable.
            if (models != null && models.stream().anyMatch(m -> wanted.equals(m.name()))) {
                updateStatus(ThingStatus.ONLINE);
            } else {
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                        "The model " + config.model + " is not available.");
            }
        } catch (GeminiCallException | JsonProcessingException e) {
            // Both a failed call and an unparseable body mark the thing OFFLINE, with the
            // exception's message as the description.
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, e.getMessage());
        }
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // Any other channel or command type, such as a refresh, is ignored.
        if (CHANNEL_PROMPT.equals(channelUID.getId()) && command instanceof StringType) {
            // Each prompt is its own scheduler task; nothing here orders one prompt's answer after
            // another's.
            scheduler.execute(() -> prompt(command.toString()));
        }
    }

    private void prompt(String text) {
        // A single user turn with one text part, so each prompt is sent without earlier prompts or
        // answers.
        GeminiGenerateContentRequest request = new GeminiGenerateContentRequest(
                List.of(new GeminiContent("user", List.of(new GeminiPart(text, null)))),
                new GeminiGenerationConfig(config.temperature, config.topP, config.maxOutputTokens));
        try {
            GeminiGenerateContentResponse response = mapper.readValue(
                    send(HttpMethod.POST, "/models/" + config.model + ":generateContent",
                            mapper.writeValueAsString(request)),
                    GeminiGenerateContentResponse.class);
            String answer = firstText(response);
            // Without text, only a warning is logged; the response channel and the status stay as
            // they were.
            if (answer == null) {
                logger.warn("The model gave no text for the prompt.");
                return;
            }
            updateState(CHANNEL_RESPONSE, new StringType(answer));
            // A successful prompt also sets ONLINE, so a thing left OFFLINE by an earlier failure
            // recovers.
            updateStatus(ThingStatus.ONLINE);
        } catch (GeminiCallException | JsonProcessingException e) {
            logger.warn("The prompt failed: {}", e.getMessage());
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, e.getMessage());
        }
    }

    /**
     * Uses only the first candidate and joins the text of all its parts, skipping null ones; e.g.
     * parts "Hel", null, "lo" give "Hello". It returns null when there is no candidate, content or
     * parts list, or when the joined text is empty.
     */
    private static @Nullable String firstText(GeminiGenerateContentResponse response) {
        List<GeminiCandidate> candidates = response.candidates();
        GeminiContent content = candidates == null || candidates.isEmpty() ? null : candidates.get(0).content();
        List<GeminiPart> parts = content == null ? null : content.parts();
        if (parts == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        parts.stream().map(GeminiPart::text).filter(t -> t != null).forEach(text::append);
        return text.isEmpty() ? null : text.toString();
    }

    private String send(HttpMethod method, String path, @Nullable String body) throws GeminiCallException {
        // The base URL and path form the endpoint; the key travels in a header and the timeout is
        // in seconds.
        Request request = httpClient.newRequest(API_URL + path).method(method)
                .header("x-goog-api-key", config.apiKey).timeout(config.requestTimeout, TimeUnit.SECONDS);
        // Only the prompt call has a body; it is sent as UTF-8 JSON.
        if (body != null) {
            request.content(new StringContentProvider("application/json", body, StandardCharsets.UTF_8));
        }
        try {
            ContentResponse response = request.send();
            if (response.getStatus() != 200) {
                // The error message carries the status code and the response body.
                throw new GeminiCallException("The service answered " + response.getStatus() + ": "
                        + response.getContentAsString());
            }
            return response.getContentAsString();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so the
            // scheduler thread can still see it.
            Thread.currentThread().interrupt();
            throw new GeminiCallException("Interrupted");
        } catch (TimeoutException | ExecutionException e) {
            // TimeoutException comes when the request timeout elapses; ExecutionException wraps
            // transport failures such as a refused connection.
            throw new GeminiCallException("The service can't be reached: " + e.getMessage());
        }
    }

    /**
     * Private checked exception that carries only a message, so callers can show it as the thing
     * status description.
     */
    private static class GeminiCallException extends Exception {
        private static final long serialVersionUID = 1L;

        GeminiCallException(String message) {
            super(message);
        }
    }
}

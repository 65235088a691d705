/*
 * Keeps one API account connected and holds the latest list of its meters for the meter things
 * bridged to it. initialize checks the key, builds an AblesioApi and schedules refresh, which
 * fetches the meter listing, swaps it in as a map keyed by each meter's "id", sets the account
 * ONLINE and then asks every child AblesioMeterHandler to refresh from that map. Meter handlers
 * read back through getApi, findMeter, isDue and str, and hand API failures to reportProblem,
 * which takes the account OFFLINE. dispose cancels the schedule; until initialize has run with a
 * non-blank key, api stays null and refresh does nothing.
 */
package org.openhab.binding.ablesio.internal;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseBridgeHandler;
import org.openhab.core.types.Command;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Das ablesio-Konto: meldet sich mit dem API-Schlüssel an, lädt die Zähler und aktualisiert sie regelmäßig.
 */
@NonNullByDefault
public class AblesioAccountHandler extends BaseBridgeHandler {

    private final HttpClient httpClient;
    private @Nullable AblesioApi api;
    /**
     * Replaced as a whole by each successful refresh and never edited in place; a failed refresh
     * leaves the previous map in use.
     */
    private Map<String, JsonObject> meters = new HashMap<>();
    private @Nullable ScheduledFuture<?> refreshJob;

    public AblesioAccountHandler(Bridge bridge, HttpClient httpClient) {
        super(bridge);
        this.httpClient = httpClient;
    }

    @Override
    public void initialize() {
        AblesioAccountConfiguration config = getConfigAs(AblesioAccountConfiguration.class);
        if (config.apiKey.isBlank()) {
            // Returning here leaves api null and schedules no refresh, so the account stays in
            // this state until it is initialized again.
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR, "Kein API-Schlüssel angegeben.");
            return;
        }
        api = new AblesioApi(httpClient, config.apiKey);
        updateStatus(ThingStatus.UNKNOWN);
        // Delay 0 runs the first refresh at once; the floor of 10 turns a configured interval of 5
        // into 10 seconds and leaves 900 as 900.
        refreshJob = scheduler.scheduleWithFixedDelay(this::refresh, 0, Math.max(10, config.refreshInterval),
                TimeUnit.SECONDS);
    }

    @Override
    public void dispose() {
        ScheduledFuture<?> job = refreshJob;
        if (job != null) {
            // Interrupts a refresh that is running; AblesioApi.call restores the interrupt flag
            // and turns it into a status-0 exception.
            job.cancel(true);
        }
        refreshJob = null;
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
    }

    /**
     * Lädt die Zähler des Kontos und aktualisiert danach jeden Zähler-Thing.
     */
    private void refresh() {
        // Local copy, so the null check and the calls below use the same instance even if the
        // field is reassigned meanwhile.
        AblesioApi api = this.api;
        if (api == null) {
            return;
        }
        try {
            Map<String, JsonObject> loaded = new HashMap<>();
            JsonObject listing = api.getMeters();
            if (listing.has("meters")) {
                for (JsonElement el : listing.getAsJsonArray("meters")) {
                    JsonObject meter = el.getAsJsonObject();
                    // A later meter with the same id overwrites an earlier one, and a meter
                    // without an id is stored under the empty string.
                    loaded.put(str(meter, "id"), meter);
                }
            }
            // A listing without a "meters" array yields an empty map, so every lookup then returns
            // null.
            meters = loaded;
            updateStatus(ThingStatus.ONLINE);
        } catch (AblesioApiException e) {
            reportProblem(e);
            // Skips the child refresh, so meter things are not updated from a listing that failed.
            return;
        }
        // Runs after the map is replaced, so each meter handler reads this refresh's data.
        for (Thing thing : getThing().getThings()) {
            if (thing.getHandler() instanceof AblesioMeterHandler meter) {
                meter.refreshFromBridge();
            }
        }
    }

    public @Nullable AblesioApi getApi() {
        return api;
    }

    /**
     * Der Zähler mit dieser ID, sonst der mit dieser Zählernummer, sonst null.
     */
    public @Nullable JsonObject findMeter(@Nullable String meterId, @Nullable String meterNumber) {
        if (meterId != null && !meterId.isBlank()) {
            // A non-blank id wins outright: if no meter has that id the result is null and the
            // number is not tried.
            return meters.get(meterId);
        }
        // A null meterNumber equals nothing; if several meters share a number, the first found in
        // the HashMap's unspecified order is returned.
        return meters.values().stream().filter(m -> str(m, "meter_number").equals(meterNumber)).findFirst()
                .orElse(null);
    }

    /**
     * Ob für diesen Zähler eine Ablesung fällig ist.
     */
    public boolean isDue(String meterId) {
        JsonObject meter = meters.get(meterId);
        // False for an unknown id, a missing "due" field, or a false value.
        return meter != null && meter.has("due") && meter.get("due").getAsBoolean();
    }

    public void reportProblem(AblesioApiException e) {
        // 401 and 403 become CONFIGURATION_ERROR and all else COMMUNICATION_ERROR, with explain's
        // text, for example "Zugang abgelehnt (HTTP 401): …".
        updateStatus(ThingStatus.OFFLINE,
                e.isAccessProblem() ? ThingStatusDetail.CONFIGURATION_ERROR : ThingStatusDetail.COMMUNICATION_ERROR,
                e.explain());
    }

    /**
     * Der Text unter diesem Schlüssel, "" wenn er fehlt oder JSON-null ist.
     */
    public static String str(JsonObject obj, String key) {
        // A JSON number or boolean comes back as its text through getAsString.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }
}

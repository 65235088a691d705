/*
 * Keeps one meter Thing under an account bridge in step with the meter in the remote service, and
 * passes new meter readings on to it. refreshFromBridge looks up the meter through the bridge by
 * its configured ID or number and stores the server's ID. It then publishes the meter's properties
 * and reads the readings on every call, but fetches the forecast at most once per hour. A
 * submitReading command runs submit on the scheduler. submit checks the value against lastValue
 * and the server's expected range, sends it, and then refreshes. Errors that are access problems
 * are also passed to the bridge.
 */
package org.openhab.binding.ablesio.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseThingHandler;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.State;
import org.openhab.core.types.UnDefType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein ablesio-Zähler: aktueller Stand, Hochrechnung, Tank, Prognose — und die
 * Weitergabe neuer Zählerstände an ablesio.
 */
@NonNullByDefault
public class AblesioMeterHandler extends BaseThingHandler {

    private final Logger logger = LoggerFactory.getLogger(AblesioMeterHandler.class);

    /**
     * One hour, which is 3,600,000 ms, between forecast fetches.
     */
    private static final long FORECAST_INTERVAL_MS = 60 * 60 * 1000L;

    /**
     * Stays empty until a refresh finds the meter, and submit refuses to run while it is empty.
     */
    private String meterId = "";
    /**
     * NaN means no reading has been loaded yet, so submit skips its same-value check.
     */
    private double lastValue = Double.NaN;
    /**
     * Starts at 0, so the first refresh always fetches the forecast because the current time minus
     * 0 is far past the interval.
     */
    private long lastForecastAt;

    public AblesioMeterHandler(Thing thing) {
        super(thing);
    }

    @Override
    public void initialize() {
        updateStatus(ThingStatus.UNKNOWN);
        // Runs on the scheduler so initialize returns at once, and the status stays UNKNOWN until
        // that run finishes.
        scheduler.execute(this::refreshFromBridge);
    }

    private @Nullable AblesioAccountHandler account() {
        Bridge bridge = getBridge();
        // Returns null when there is no bridge or when the bridge's handler is of another type.
        return bridge != null && bridge.getHandler() instanceof AblesioAccountHandler handler ? handler : null;
    }

    public void refreshFromBridge() {
        AblesioAccountHandler bridge = account();
        // Meter data is only looked up through an ONLINE bridge, and an earlier meterId is left as
        // it was.
        if (bridge == null || bridge.getThing().getStatus() != ThingStatus.ONLINE) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE);
            return;
        }

        AblesioMeterConfiguration config = getConfigAs(AblesioMeterConfiguration.class);
        JsonObject meter = bridge.findMeter(config.meterId, config.meterNumber);
        if (meter == null) {
            // The message names the ID when one is configured and not blank, and otherwise names
            // the meter number.
            String which = config.meterId != null && !config.meterId.isBlank() ? "mit der ID " + config.meterId
                    : "mit der Zählernummer " + config.meterNumber;
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "Zähler " + which + " gibt es in ablesio nicht.");
            return;
        }
        // All later API calls use the ID from the server record, even when the Thing is configured
        // by meter number only.
        meterId = meter.get("id").getAsString();

        // Starts from a copy of the existing properties, so other entries are kept and only these
        // four keys are overwritten.
        Map<String, String> props = new HashMap<>(editProperties());
        props.put("meterId", meterId);
        props.put("meterNumber", AblesioAccountHandler.str(meter, "meter_number"));
        props.put("meterType", AblesioAccountHandler.str(meter, "type"));
        props.put("unit", AblesioAccountHandler.str(meter, "unit"));
        updateProperties(props);

        try {
            AblesioApi api = bridge.getApi();
            updateReadings(api);
            updateState("due", OnOffType.from(bridge.isDue(meterId)));

            // With the last fetch at 10:00, a refresh at 10:30 skips the forecast and one at 11:00
            // fetches it. The time is stored only after a successful fetch, so a failed fetch is
            // tried again on the next refresh.
            if (System.currentTimeMillis() - lastForecastAt >= FORECAST_INTERVAL_MS) {
                updateForecast(api);
                lastForecastAt = System.currentTimeMillis();
            }
            updateStatus(ThingStatus.ONLINE);
        } catch (AblesioApiException e) {
            // Every API error takes this Thing offline, and access problems are also reported to
            // the bridge.
            if (e.isAccessProblem()) {
                bridge.reportProblem(e);
            }
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR, e.explain());
        }
    }

    private void updateReadings(AblesioApi api) throws AblesioApiException {
        JsonObject listing = api.getReadings(meterId);
        // A response without a readings array is handled like an empty list.
        JsonArray readings = listing.has("readings") ? listing.getAsJsonArray("readings") : new JsonArray();
        if (readings.isEmpty()) {
            updateState("value", UnDefType.NULL);
            return;
        }
        // The first element is taken as the latest reading. Its value also becomes lastValue,
        // which submit compares against.
        JsonObject latest = readings.get(0).getAsJsonObject();
        lastValue = latest.get("value").getAsDouble();
        updateState("value", new DecimalType(lastValue));
        updateState("lastReading", toDateTime(AblesioAccountHandler.str(latest, "created_at")));
    }

    private void updateForecast(AblesioApi api) throws AblesioApiException {
        JsonObject envelope = api.getForecast(meterId);
        JsonObject forecast = envelope.has("forecast") && envelope.get("forecast").isJsonObject()
                ? envelope.getAsJsonObject("forecast") : new JsonObject();

        // Estimate channels change only when available is true, and otherwise they keep their old
        // states.
        if (forecast.has("available") && forecast.get("available").getAsBoolean()) {
            JsonObject basis = forecast.has("basis") && forecast.get("basis").isJsonObject()
                    ? forecast.getAsJsonObject("basis") : new JsonObject();
            updateState("annualEstimate", num(basis, "annual_estimate"));
            if (forecast.has("windows")) {
                for (JsonElement el : forecast.getAsJsonArray("windows")) {
                    JsonObject window = el.getAsJsonObject();
                    // Only the window with key m12 feeds the 12-month channels, and all other
                    // windows are ignored.
                    if ("m12".equals(AblesioAccountHandler.str(window, "key"))) {
                        updateState("forecast12Months", num(window, "consumption"));
                        updateState("forecastCost12Months", num(window, "cost"));
                    }
                }
            }
        }

        // The tank section is read whether or not the forecast above was available.
        if (forecast.has("tank") && forecast.get("tank").isJsonObject()) {
            JsonObject tank = forecast.getAsJsonObject("tank");
            boolean available = tank.has("available") && tank.get("available").getAsBoolean();
            updateState("tankLevel", available ? num(tank, "level_today_l") : UnDefType.UNDEF);
            // The percent is passed to QuantityType as text with a unit, so 42.5 becomes "42.5 %".
            updateState("tankPercent", available && tank.has("percent") && !tank.get("percent").isJsonNull()
                    ? new QuantityType<>(tank.get("percent").getAsDouble() + " %") : UnDefType.UNDEF);
            String runout = AblesioAccountHandler.str(tank, "runout_label");
            // A fixed text is used only when the label is empty and runout_beyond is true.
            // Otherwise the label, which may be empty, is published.
            if (runout.isEmpty() && tank.has("runout_beyond") && tank.get("runout_beyond").getAsBoolean()) {
                runout = "über ein Jahr";
            }
            updateState("tankRunout", new StringType(runout));
            // Turns ON whenever the tank has a reorder object, whatever that object holds.
            updateState("reorder",
                    OnOffType.from(tank.has("reorder") && tank.get("reorder").isJsonObject()));
        }
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        if (command instanceof RefreshType) {
            // Forces a forecast fetch on the refresh that follows.
            lastForecastAt = 0;
            scheduler.execute(this::refreshFromBridge);
            return;
        }
        // Commands sent to any other channel are ignored.
        if (!"submitReading".equals(channelUID.getId())) {
            return;
        }
        double value;
        // Only the number is used, and any unit is dropped without conversion.
        if (command instanceof QuantityType<?> qt) {
            value = qt.doubleValue();
        } else if (command instanceof DecimalType dt) {
            value = dt.doubleValue();
        } else {
            status("Fehler: „" + command + "\" ist keine Zahl");
            return;
        }
        // The value is captured and the submission runs on the scheduler thread, not the caller's.
        scheduler.execute(() -> submit(value));
    }

    /**
     * Sendet den Zählerstand an ablesio, nach Prüfung gegen den letzten Stand.
     */
    private synchronized void submit(double value) {
        // Because submit is synchronized, two submissions for this Thing run one after the other.
        AblesioAccountHandler bridge = account();
        if (bridge == null || bridge.getApi() == null || meterId.isEmpty()) {
            status("Fehler: Zähler oder Konto nicht bereit");
            return;
        }
        // Derselbe Stand wieder
        if (!Double.isNaN(lastValue) && Math.abs(lastValue - value) < 0.0005) {
            // Values closer than 0.0005 count as the same: with a last value of 1234.5, 1234.5004
            // is skipped and 1234.501 is sent.
            status("übersprungen: unverändert");
            return;
        }
        try {
            // The server's expectation is fetched again before every submission.
            JsonObject check = bridge.getApi().getExpectedRange(meterId);
            JsonObject expectation = check.has("expectation") && check.get("expectation").isJsonObject()
                    ? check.getAsJsonObject("expectation") : new JsonObject();
            boolean hasExpectation = expectation.has("has_expectation")
                    && expectation.get("has_expectation").getAsBoolean();

            // Kein Zurückdrehen
            if (hasExpectation && expectation.has("last_value") && !expectation.get("last_value").isJsonNull()) {
                double last = expectation.get("last_value").getAsDouble();
                // There is a tolerance of 0.001: with a last value of 100.0, 99.9995 passes and
                // 99.998 is rejected.
                if (value < last - 0.001) {
                    status("Fehler: kleiner als der letzte Stand (" + expectation.get("last_value").getAsString() + ")");
                    return;
                }
            }
            bridge.getApi().submitReading(meterId, value);
            status("ok: " + value + " übermittelt");
            logger.info("ablesio: Zählerstand {} für {} übermittelt.", value, meterId);
            // Runs on this thread while the lock is held. It updates lastValue, so a repeated
            // submission of the same number is then skipped.
            refreshFromBridge();
        } catch (AblesioApiException e) {
            if (e.isAccessProblem()) {
                bridge.reportProblem(e);
            }
            status("Fehler: " + e.explain());
        }
    }

    /**
     * Every submit outcome is shown on lastSubmitStatus and starts with ok:, übersprungen: or
     * Fehler:.
     */
    private void status(String text) {
        updateState("lastSubmitStatus", new StringType(text));
    }

    /**
     * A missing key or a JSON null gives UNDEF rather than a number.
     */
    private static State num(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull()
                ? new DecimalType(obj.get(key).getAsDouble()) : UnDefType.UNDEF;
    }

    private static State toDateTime(String sqlTimestamp) {
        if (sqlTimestamp.isEmpty()) {
            return UnDefType.UNDEF;
        }
        try {
            // The space between date and time is replaced by T, and the text is cut to 19
            // characters. This drops fractional seconds or any suffix, so ISO_LOCAL_DATE_TIME can
            // parse it.
            java.time.LocalDateTime ldt = java.time.LocalDateTime.parse(
                    sqlTimestamp.replace(' ', 'T').substring(0, Math.min(19, sqlTimestamp.length())),
                    java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            // The timestamp is read as local time in the Europe/Berlin zone.
            return new DateTimeType(ldt.atZone(java.time.ZoneId.of("Europe/Berlin")));
        } catch (RuntimeException e) {
            // Any text that cannot be parsed, including text that is too short, gives UNDEF
            // instead of an exception.
            return UnDefType.UNDEF;
        }
    }
}

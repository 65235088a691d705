/*
 * Polls a vehicle's current data through the account bridge and maps the returned JSON onto
 * channels, and runs an on-demand backfill that walks historical endpoints in weekly windows. The
 * fixed-delay job, REFRESH commands and rate-limit retries all enter pollCurrentData. It fetches
 * each current endpoint, skips payloads whose source timestamp has not changed, and derives the
 * thing status from how many endpoints succeeded. Every channel and status update goes through
 * publishIfActive, which checks the active flag while holding lifecycleLock; once dispose has
 * cleared that flag under the same lock, no background thread can publish again. The JSON helpers
 * at the end return empty objects, arrays or strings instead of null, so missing fields become
 * UNDEF rather than exceptions.
 */
package org.openhab.binding.pleos.internal.handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.pleos.internal.api.PleosApiException;
import org.openhab.binding.pleos.internal.config.PleosVehicleConfiguration;
import org.openhab.core.library.types.DateTimeType;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.PointType;
import org.openhab.core.library.types.QuantityType;
import org.openhab.core.library.types.StringType;
import org.openhab.core.library.unit.Units;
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
 * Vehicle thing handler.
 */
@NonNullByDefault
public class PleosVehicleHandler extends BaseThingHandler {
    /**
     * Fetched on every poll in this order. process and endpointChannel switch on these exact
     * strings, so a new entry needs a case in both; otherwise its data is dropped and its
     * timestamp goes to the diagnostic group.
     */
    private static final String[] CURRENT_ENDPOINTS = { "batteries", "powertrains", "driving", "status" };
    /**
     * Queried once per weekly history window; their count times the window count gives the request
     * total that progress is measured against.
     */
    private static final String[] HISTORY_ENDPOINTS = { "powertrains/data", "speed", "driving/data", "status/data" };
    /**
     * Used for both today's date and the window bounds sent to the account, so the windows do not
     * shift with the host's zone.
     */
    private static final ZoneId HISTORY_ZONE = ZoneId.of("UTC");
    private final Logger logger = LoggerFactory.getLogger(PleosVehicleHandler.class);
    /**
     * Last source timestamp seen per endpoint. It is used to skip unchanged payloads and as the
     * input for the data-age channel, and it is cleared on dispose so a re-initialized handler
     * republishes everything.
     */
    private final Map<String, Instant> sourceTimestamps = new ConcurrentHashMap<>();
    /**
     * Keeps the scheduled job, REFRESH executions and rate-limit retries from ever running a poll
     * concurrently.
     */
    private final AtomicBoolean pollRunning = new AtomicBoolean();
    /**
     * Set by REFRESH and consumed at the start of a poll to force publishing. It is checked again
     * when a poll ends, so a refresh that arrived while a poll was running still gets its own
     * poll.
     */
    private final AtomicBoolean refreshRequested = new AtomicBoolean();
    /**
     * Serializes publishing against dispose: active is cleared under this lock, and every publish
     * checks it under the same lock.
     */
    private final Object lifecycleLock = new Object();

    private @Nullable ScheduledFuture<?> pollJob;
    /**
     * At most one retry is kept pending at a time; scheduleRateLimitRetry refuses to replace a
     * retry that has not finished.
     */
    private @Nullable ScheduledFuture<?> rateLimitRetryJob;
    /**
     * Used to tell whether a backfill is still running and to cancel it on dispose.
     */
    private @Nullable Future<?> historyJob;
    /**
     * Written under lifecycleLock in dispose but read without it in the loops as a cheap early
     * exit; the check that counts is the one in publishIfActive.
     */
    private volatile boolean active;
    /**
     * Read by the backfill only between requests, so a cancellation takes effect after the
     * in-flight request returns.
     */
    private volatile boolean historyCancelRequested;
    /**
     * Assigned only after the configuration passes validation; always masked with maskVin before
     * it appears in a log line.
     */
    private String vin = "";

    public PleosVehicleHandler(Thing thing) {
        super(thing);
    }

    /**
     * Clears active first so nothing publishes while the configuration is checked or if
     * initialization stops early. The VIN must be a non-empty run of ASCII letters and digits,
     * since the pattern requires at least one character.
     */
    @Override
    public void initialize() {
        active = false;
        PleosVehicleConfiguration config = getConfigAs(PleosVehicleConfiguration.class);
        if (!config.vin.matches("[A-Za-z0-9]+")) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/vehicle-handler.initialize.vin-required");
            return;
        }

        // Without a bridge whose handler is an account handler, no data can be fetched, so the
        // thing stays offline and no job is scheduled.
        PleosAccountHandler account = getAccountHandler();
        if (account == null) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_UNINITIALIZED,
                    "@text/vehicle-handler.initialize.account-unavailable");
            return;
        }

        vin = config.vin;
        active = true;
        updateStatus(ThingStatus.UNKNOWN);
        // A delay of 0 runs the first poll at once. With a fixed delay in minutes, a slow poll
        // pushes the next one back instead of overlapping it.
        pollJob = scheduler.scheduleWithFixedDelay(this::pollCurrentData, 0, account.getPollInterval(),
                TimeUnit.MINUTES);
        // Resets the history channels to idle values; this must come after active = true, or
        // updateStateIfActive would drop these updates.
        updateStateIfActive("history#backfill", OnOffType.OFF);
        updateStateIfActive("history#status", new StringType("IDLE"));
        updateStateIfActive("history#progress", new QuantityType<>(0, Units.PERCENT));
        updateStateIfActive("history#sourceRecords", DecimalType.ZERO);
    }

    /**
     * Clears active under lifecycleLock first, so a publish already inside publishIfActive
     * completes before dispose continues and any later one is refused. Each job is then cancelled
     * with interruption. The backfill also gets historyCancelRequested, because it checks that
     * flag and the interrupt status only between requests. The timestamp cache is cleared so a
     * later initialize republishes every channel.
     */
    @Override
    public void dispose() {
        synchronized (lifecycleLock) {
            active = false;
        }
        ScheduledFuture<?> job = pollJob;
        if (job != null) {
            job.cancel(true);
            pollJob = null;
        }
        job = rateLimitRetryJob;
        if (job != null) {
            job.cancel(true);
            rateLimitRetryJob = null;
        }
        Future<?> backfill = historyJob;
        if (backfill != null) {
            historyCancelRequested = true;
            backfill.cancel(true);
            historyJob = null;
        }
        sourceTimestamps.clear();
        super.dispose();
    }

    /**
     * A REFRESH on any channel triggers a full poll of all endpoints with forced publishing, run
     * on the scheduler instead of the caller's thread. The backfill switch starts a run on ON and
     * asks a running one to stop on OFF; every other command is ignored.
     */
    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        if (!active) {
            return;
        }
        if (command instanceof RefreshType) {
            refreshRequested.set(true);
            scheduler.execute(this::pollCurrentData);
        } else if ("history#backfill".equals(channelUID.getId())) {
            if (command == OnOffType.ON) {
                startHistoricalBackfill();
            } else if (command == OnOffType.OFF) {
                requestHistoricalBackfillCancellation();
            }
        }
    }

    /**
     * Synchronized so two ON commands cannot both see no running job and each submit a backfill.
     * The cancel flag is reset before submitting, so an earlier cancellation does not stop the new
     * run immediately.
     */
    private synchronized void startHistoricalBackfill() {
        Future<?> job = historyJob;
        if (job != null && !job.isDone()) {
            updateStateIfActive("history#status", new StringType("ALREADY_RUNNING"));
            return;
        }
        historyCancelRequested = false;
        updateStateIfActive("history#backfill", OnOffType.ON);
        historyJob = scheduler.submit(this::runHistoricalBackfill);
    }

    /**
     * Only raises the flag; the running backfill notices it before its next request and reports
     * CANCELLED. With no job running, the switch is simply turned back OFF.
     */
    private void requestHistoricalBackfillCancellation() {
        Future<?> job = historyJob;
        if (job != null && !job.isDone()) {
            historyCancelRequested = true;
            updateStateIfActive("history#status", new StringType("CANCEL_REQUESTED"));
        } else {
            updateStateIfActive("history#backfill", OnOffType.OFF);
        }
    }

    /**
     * Runs on a scheduler thread. Fetched history is not stored: each response only adds to the
     * record count and the progress. Every exit, including cancellation and errors, passes through
     * finally, which turns the switch OFF and clears the current window while the handler is still
     * active.
     */
    private void runHistoricalBackfill() {
        if (!active) {
            return;
        }
        updateStateIfActive("history#status", new StringType("RUNNING"));
        updateStateIfActive("history#progress", new QuantityType<>(0, Units.PERCENT));
        updateStateIfActive("history#sourceRecords", DecimalType.ZERO);
        updateStateIfActive("history#lastError", new StringType(""));

        try {
            PleosAccountHandler account = getAccountHandler();
            if (account == null) {
                updateHistoryError("BRIDGE_OFFLINE");
                return;
            }

            PleosVehicleConfiguration config = getConfigAs(PleosVehicleConfiguration.class);
            LocalDate endDate = LocalDate.now(HISTORY_ZONE);
            // An explicit start date takes precedence over the lookback and must be in ISO
            // yyyy-MM-dd form; a parse failure lands in the DateTimeParseException handler. A
            // negative lookback puts the start after today and is rejected just below.
            LocalDate startDate = config.historyStartDate.isBlank()
                    ? endDate.minusDays(config.historyLookbackDays)
                    : LocalDate.parse(config.historyStartDate);
            if (startDate.isAfter(endDate)) {
                updateHistoryError("INVALID_START_DATE");
                return;
            }

            // Days are rounded up to whole weeks, with at least one window. A 10-day range gives
            // (10+6)/7 = 2 windows and 2 × 4 = 8 requests; a 0-day range still gives 1 window
            // covering today alone.
            long days = ChronoUnit.DAYS.between(startDate, endDate);
            long windows = Math.max(1, (days + 6) / 7);
            long totalRequests = windows * HISTORY_ENDPOINTS.length;
            long completedRequests = 0;
            int sourceRecords = 0;
            LocalDate windowStart = startDate;

            while (true) {
                // Each window spans up to seven days and is clamped to today. Consecutive windows
                // share their boundary date because the next start is this end: a 10-day range
                // from day 0 gives day 0–7, then day 7–10.
                LocalDate windowEnd = windowStart.plusDays(7);
                if (windowEnd.isAfter(endDate)) {
                    windowEnd = endDate;
                }
                updateStateIfActive("history#currentWindow",
                        new StringType(windowStart + " / " + windowEnd));
                for (String endpoint : HISTORY_ENDPOINTS) {
                    // Checked before every request, so a cancel, dispose or interrupt takes effect
                    // between requests. CANCELLED is reported only while still active, and the
                    // return still runs the finally block.
                    if (!active || historyCancelRequested || Thread.currentThread().isInterrupted()) {
                        if (active) {
                            updateStateIfActive("history#status", new StringType("CANCELLED"));
                        }
                        return;
                    }
                    try {
                        JsonObject data = account.getHistoricalVehicleData(vin, endpoint, windowStart, windowEnd,
                                HISTORY_ZONE);
                        // dispose may have run during the request; returning here stops the count
                        // from being updated for a disposed handler.
                        if (!active) {
                            return;
                        }
                        sourceRecords += countSourceRecords(data);
                        updateStateIfActive("history#sourceRecords",
                                new DecimalType(sourceRecords));
                    } catch (PleosApiException e) {
                        // This one API code is skipped as if the endpoint had no data for the
                        // window: the request still counts toward progress and the run continues.
                        // Any other API error propagates and ends the whole backfill in the outer
                        // handler.
                        if (!"4045".equals(e.getApiCode())) {
                            throw e;
                        }
                    }
                    completedRequests++;
                    // Integer percentage of finished requests, capped at 100: after 3 of 8
                    // requests, 3 × 100 / 8 = 37.
                    int progress = (int) Math.min(100, completedRequests * 100 / totalRequests);
                    updateStateIfActive("history#progress", new QuantityType<>(progress, Units.PERCENT));
                }
                // Equality is a reliable exit test because windowEnd was clamped to exactly
                // endDate once it would pass today.
                if (windowEnd.equals(endDate)) {
                    break;
                }
                windowStart = windowEnd;
            }

            // The result depends only on whether any trips were counted, not on how many requests
            // were skipped for the tolerated API code.
            updateStateIfActive("history#status",
                    new StringType(sourceRecords > 0 ? "SOURCE_DATA_AVAILABLE" : "NO_DATA"));
            updateStateIfActive("history#lastSuccess", new DateTimeType(Instant.now()));
        } catch (DateTimeParseException e) {
            if (active) {
                updateHistoryError("INVALID_START_DATE");
            }
        } catch (PleosApiException e) {
            // The API code, not the HTTP status, becomes the visible lastError below; the log line
            // shows only the masked VIN.
            logger.debug("Could not retrieve Pleos history for vehicle {}: HTTP {}, API code {}", maskVin(vin),
                    e.getHttpStatus(), e.getApiCode());
            if (active) {
                updateHistoryError(e.getApiCode());
            }
        } catch (RuntimeException e) {
            logger.debug("Could not process Pleos history for vehicle {}", maskVin(vin), e);
            if (active) {
                updateHistoryError("INVALID_DATA");
            }
        } finally {
            if (active) {
                updateStateIfActive("history#backfill", OnOffType.OFF);
                updateStateIfActive("history#currentWindow", new StringType(""));
            }
        }
    }

    private void updateHistoryError(String errorCode) {
        updateStateIfActive("history#status", new StringType("ERROR"));
        updateStateIfActive("history#lastError", new StringType(errorCode));
    }

    /**
     * Only the trips array counts as source records; a missing or non-array trips field counts as
     * zero.
     */
    static int countSourceRecords(JsonObject data) {
        return array(data, "trips").size();
    }

    /**
     * Each endpoint is fetched and processed on its own, so one failure only adds an entry such as
     * driving:INVALID_DATA to the error list while the others still publish. At least one success
     * makes the thing ONLINE, with a partial-data description if any endpoint failed. No success
     * makes it OFFLINE: CONFIGURATION_ERROR if any endpoint returned 401 or 403,
     * COMMUNICATION_ERROR otherwise.
     */
    private void pollCurrentData() {
        // A call that loses the compareAndSet simply returns. If it came from REFRESH, the flag
        // stays set, and the running poll's finally block schedules a new poll.
        if (!active || !pollRunning.compareAndSet(false, true)) {
            return;
        }
        // Consumed once per poll; true bypasses the unchanged-timestamp check in process so every
        // channel is republished.
        boolean forcePublish = refreshRequested.getAndSet(false);

        try {
            PleosAccountHandler account = getAccountHandler();
            if (account == null) {
                updateStatusIfActive(ThingStatus.OFFLINE, ThingStatusDetail.BRIDGE_OFFLINE,
                        "@text/vehicle-handler.initialize.account-unavailable");
                return;
            }

            List<String> errors = new ArrayList<>();
            int successfulEndpoints = 0;
            boolean configurationError = false;
            boolean rateLimited = false;
            long retryAfterSeconds = 0;
            for (String endpoint : CURRENT_ENDPOINTS) {
                try {
                    JsonObject data = account.getVehicleData(vin, endpoint);
                    // process runs under the lock, so its channel updates cannot interleave with
                    // dispose. false means the handler went inactive, and the rest of the poll is
                    // abandoned while still passing through finally.
                    if (!publishIfActive(() -> process(endpoint, data, forcePublish))) {
                        return;
                    }
                    successfulEndpoints++;
                } catch (PleosApiException e) {
                    logEndpointFailure(endpoint, e);
                    errors.add(endpoint + ":" + e.getApiCode());
                    // The flags are ORed across endpoints and the largest Retry-After wins, so one
                    // rate-limited endpoint is enough to schedule a retry.
                    configurationError |= e.getHttpStatus() == 401 || e.getHttpStatus() == 403;
                    rateLimited |= e.getHttpStatus() == 429;
                    retryAfterSeconds = Math.max(retryAfterSeconds, e.getRetryAfterSeconds());
                } catch (RuntimeException e) {
                    logger.debug("Could not process Pleos {} data for vehicle {}", endpoint, maskVin(vin), e);
                    errors.add(endpoint + ":INVALID_DATA");
                }
            }

            // Location is fetched only when the account enables it; its failures are classified
            // the same way as the other endpoints'.
            if (account.isLocationEnabled()) {
                try {
                    JsonObject data = account.getVehicleData(vin, "locations");
                    if (!publishIfActive(() -> process("locations", data, forcePublish))) {
                        return;
                    }
                    successfulEndpoints++;
                } catch (PleosApiException e) {
                    logEndpointFailure("locations", e);
                    errors.add("locations:" + e.getApiCode());
                    configurationError |= e.getHttpStatus() == 401 || e.getHttpStatus() == 403;
                    rateLimited |= e.getHttpStatus() == 429;
                    retryAfterSeconds = Math.max(retryAfterSeconds, e.getRetryAfterSeconds());
                } catch (RuntimeException e) {
                    logger.debug("Could not process Pleos location data for vehicle {}", maskVin(vin), e);
                    errors.add("locations:INVALID_DATA");
                }
            }

            String errorSummary = String.join(",", errors);
            if (successfulEndpoints > 0) {
                publishIfActive(() -> {
                    updateStateIfActive("diagnostic#lastPoll", new DateTimeType(Instant.now()));
                    updateStateIfActive("diagnostic#lastError", new StringType(errorSummary));
                    if (errors.isEmpty()) {
                        updateStatus(ThingStatus.ONLINE);
                    } else {
                        updateStatus(ThingStatus.ONLINE, ThingStatusDetail.NONE,
                                "@text/vehicle-handler.partial-data [\"" + errorSummary + "\"]");
                    }
                });
            } else {
                var detail = configurationError ? ThingStatusDetail.CONFIGURATION_ERROR
                        : ThingStatusDetail.COMMUNICATION_ERROR;
                publishIfActive(() -> {
                    updateStateIfActive("diagnostic#lastError", new StringType(errorSummary));
                    updateStatus(ThingStatus.OFFLINE, detail,
                            "@text/vehicle-handler.api-error [\"" + errorSummary + "\"]");
                });
            }
            // A rate limit schedules one extra poll after the largest Retry-After, or after 60
            // seconds when none was given; the regular schedule keeps running alongside it.
            if (rateLimited) {
                scheduleRateLimitRetry(retryAfterSeconds > 0 ? retryAfterSeconds : 60);
            }
        } catch (RuntimeException e) {
            // Reached only by failures outside the per-endpoint handlers; the thing goes OFFLINE
            // with a generic invalid-data description.
            logger.debug("Could not process Pleos data for vehicle {}", maskVin(vin), e);
            publishIfActive(() -> {
                updateStateIfActive("diagnostic#lastError", new StringType("INVALID_DATA"));
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR,
                        "@text/vehicle-handler.invalid-data");
            });
        } finally {
            // The running flag is released before the refresh check, so the poll queued here can
            // acquire it.
            pollRunning.set(false);
            if (active && refreshRequested.get()) {
                scheduler.execute(this::pollCurrentData);
            }
        }
    }

    private void logEndpointFailure(String endpoint, PleosApiException exception) {
        logger.debug("Could not poll Pleos {} data for vehicle {}: HTTP {}, API code {}", endpoint, maskVin(vin),
                exception.getHttpStatus(), exception.getApiCode());
    }

    /**
     * Synchronized so concurrent callers cannot both create a retry. While one retry is pending,
     * further requests are ignored instead of moving it.
     */
    private synchronized void scheduleRateLimitRetry(long delaySeconds) {
        if (!active) {
            return;
        }
        ScheduledFuture<?> job = rateLimitRetryJob;
        if (job != null && !job.isDone()) {
            return;
        }
        rateLimitRetryJob = scheduler.schedule(this::pollCurrentData, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * The single point through which all publishing passes. Because it holds lifecycleLock,
     * dispose either waits for an action already running or has already cleared active, in which
     * case the action is skipped. A thread interrupted by cancel(true) publishes nothing either.
     * Returns whether the action ran.
     */
    private boolean publishIfActive(Runnable action) {
        synchronized (lifecycleLock) {
            if (!active || Thread.currentThread().isInterrupted()) {
                return false;
            }
            action.run();
            return true;
        }
    }

    /**
     * Calling this from inside another publishIfActive action works because Java monitors are
     * reentrant.
     */
    private void updateStateIfActive(String channelId, State state) {
        publishIfActive(() -> super.updateState(channelId, state));
    }

    private void updateStatusIfActive(ThingStatus status, ThingStatusDetail detail, String description) {
        publishIfActive(() -> super.updateStatus(status, detail, description));
    }

    /**
     * When the payload's timestamp equals the one stored for that endpoint and no refresh forces
     * publishing, the channels are left alone and only the data age is recomputed. Otherwise the
     * endpoint's mapper runs, and the new timestamp is stored and published; batteries, for
     * example, updates battery#timestamp. A missing or unparsable timestamp is never stored, so
     * such payloads are published on every poll.
     */
    private void process(String endpoint, JsonObject data, boolean forcePublish) {
        Instant timestamp = instant(data, "timestamp");
        Instant previous = sourceTimestamps.get(endpoint);
        if (!forcePublish && timestamp != null && timestamp.equals(previous)) {
            updateDataAge();
            return;
        }
        switch (endpoint) {
            case "batteries" -> updateBattery(data);
            case "powertrains" -> updatePowertrain(data);
            case "driving" -> updateDriving(data);
            case "status" -> updateVehicleStatus(data);
            case "locations" -> updateLocation(data);
            default -> {
            }
        }
        if (timestamp != null) {
            sourceTimestamps.put(endpoint, timestamp);
            updateStateIfActive(endpointChannel(endpoint, "timestamp"), new DateTimeType(timestamp));
        }
        updateDataAge();
    }

    /**
     * All reads use helpers that default to empty objects, so a missing charge block sets every
     * battery channel to UNDEF instead of throwing. remainTime is taken as minutes.
     */
    private void updateBattery(JsonObject data) {
        JsonObject charge = object(data, "charge");
        updateString("battery#plugin", charge, "plugin");
        updateString("battery#status", charge, "status");
        updateBoolean("battery#charging", charge, "charging");
        updatePercent("battery#stateOfCharge", charge, "stateOfCharge");
        updateNumber("battery#capacity", charge, "batteryCapacity");
        JsonObject target = object(charge, "targetStateOfCharge");
        updatePercent("battery#targetStandard", target, "standard");
        updatePercent("battery#targetQuick", target, "quick");
        updateQuantity("battery#remainTime", charge, "remainTime", "min", 1);
    }

    private void updatePowertrain(JsonObject data) {
        updatePercent("powertrain#fuelLevel", object(data, "engine"), "fuelLevel");
        // Prefers the battery entry whose type is main, ignoring case, and otherwise takes the
        // first entry. An empty array leaves an empty object, and the channel becomes UNDEF.
        JsonObject battery = findByType(array(data, "batteries"), "main");
        if (battery.size() == 0) {
            battery = first(array(data, "batteries"));
        }
        updatePercent("powertrain#batteryLevel", battery, "remainRatio");
        // Range follows the same rule with type ev; its unit comes from the payload and is
        // normalized by normalizeUnit.
        JsonObject range = findByType(array(data, "distanceToEmpties"), "ev");
        if (range.size() == 0) {
            range = first(array(data, "distanceToEmpties"));
        }
        updateDynamicQuantity("powertrain#evRange", range, "value", "unit");
    }

    private void updateDriving(JsonObject data) {
        JsonObject ignition = object(data, "ignition");
        updateString("driving#ignition", ignition, "status");
        // Ignition detail entries are matched by type, so their order in the array does not
        // matter.
        JsonArray details = array(ignition, "ignitionDetails");
        updateString("driving#accessory", findByType(details, "acc"), "status");
        updateString("driving#ignition1", findByType(details, "ign1"), "status");
        updateString("driving#ignition3", findByType(details, "ign3"), "status");
        updateOnOffString("driving#sleepMode", data, "sleepMode");
        updateDynamicQuantity("driving#odometer", object(data, "odometer"), "value", "unit");
        updateBoolean("driving#parkingPosition", object(data, "transmission"), "parkingPosition");
    }

    private void updateVehicleStatus(JsonObject data) {
        // Doors, tires and seats are arrays of rows: index 0 supplies the front left and right
        // values, and index 1 the rear ones. A missing row yields UNDEF for its channels.
        JsonArray doors = array(data, "doors");
        updateString("body#frontLeftDoor", at(doors, 0), "left");
        updateString("body#frontRightDoor", at(doors, 0), "right");
        updateString("body#rearLeftDoor", at(doors, 1), "left");
        updateString("body#rearRightDoor", at(doors, 1), "right");
        updateString("body#hood", data, "hood");
        updateString("body#trunk", data, "trunk");
        updateString("body#sunroof", data, "sunroof");
        // Warnings are published as a comma-joined string of their primitive entries; an empty or
        // missing array gives an empty string, not UNDEF.
        updateStateIfActive("body#warnings", new StringType(join(array(data, "warnings"))));

        JsonArray tires = array(data, "tire");
        updatePressure("tires#frontLeft", at(tires, 0), "left");
        updatePressure("tires#frontRight", at(tires, 0), "right");
        updatePressure("tires#rearLeft", at(tires, 1), "left");
        updatePressure("tires#rearRight", at(tires, 1), "right");

        JsonObject climate = object(data, "climateControl");
        updateString("climate#mode", climate, "mode");
        updateOnOffString("climate#status", climate, "status");
        updateNumber("climate#fanSpeed", climate, "speed");
        updateTemperature("climate#targetTemperature", object(climate, "temperature"));
        updateOnOffString("climate#defrost", object(data, "windshield"), "defrost");
        updateOnOffString("climate#steeringWheelHeat", data, "steeringWheelHeat");
        updateTemperature("climate#outsideTemperature", object(data, "outsideTemperature"));

        JsonArray seats = array(data, "seats");
        updateSeat("seats#frontLeftHeat", seats, 0, "left", "heat");
        updateSeat("seats#frontLeftVentilation", seats, 0, "left", "ventilation");
        updateSeat("seats#frontRightHeat", seats, 0, "right", "heat");
        updateSeat("seats#frontRightVentilation", seats, 0, "right", "ventilation");
        updateSeat("seats#rearLeftHeat", seats, 1, "left", "heat");
        updateSeat("seats#rearLeftVentilation", seats, 1, "left", "ventilation");
        updateSeat("seats#rearRightHeat", seats, 1, "right", "heat");
        updateSeat("seats#rearRightVentilation", seats, 1, "right", "ventilation");
    }

    /**
     * A position is published only when both coordinates are present; otherwise the channel is set
     * to UNDEF instead of keeping the previous point.
     */
    private void updateLocation(JsonObject data) {
        JsonObject location = object(data, "location");
        JsonElement latitude = value(location, "latitude");
        JsonElement longitude = value(location, "longitude");
        if (latitude != null && longitude != null) {
            updateStateIfActive("location#position", new PointType(new DecimalType(latitude.getAsBigDecimal()),
                    new DecimalType(longitude.getAsBigDecimal())));
        } else {
            updateStateIfActive("location#position", UnDefType.UNDEF);
        }
        updateQuantity("location#altitude", location, "altitude", "m", 1);
        updateQuantity("location#heading", location, "heading", "\u00b0", 1);
        updateDynamicQuantity("location#speed", object(location, "speed"), "value", "unit");
        updateNumber("location#coordinateSystem", location, "type");
    }

    /**
     * The age is measured from the newest timestamp of any endpoint, so one fresh endpoint makes
     * the whole vehicle look fresh. A source clock ahead of the local one is clamped to 0, and
     * with no stored timestamps the channel is UNDEF.
     */
    private void updateDataAge() {
        Instant newest = sourceTimestamps.values().stream().max(Instant::compareTo).orElse(null);
        if (newest == null) {
            updateStateIfActive("diagnostic#dataAge", UnDefType.UNDEF);
        } else {
            long age = Math.max(0, Instant.now().getEpochSecond() - newest.getEpochSecond());
            updateStateIfActive("diagnostic#dataAge", new QuantityType<>(age, Units.SECOND));
        }
    }

    private void updateSeat(String channel, JsonArray seats, int row, String side, String property) {
        updateString(channel, object(at(seats, row), side), property);
    }

    /**
     * A missing reading, a blank unit or the raw value 255 all give UNDEF. Otherwise the raw
     * number is scaled by unit: bar divides by 10, so 25 becomes 2.5 bar; kPa multiplies by 5, so
     * 50 becomes 250 kPa; any other unit is used unchanged. Any spelling of kPa is rewritten as
     * kPa, and other units pass through as given.
     */
    private void updatePressure(String channel, JsonObject tire, String side) {
        JsonElement pressure = value(tire, side);
        String unit = string(tire, "unit");
        if (pressure == null || unit.isBlank() || pressure.getAsDouble() == 255) {
            updateStateIfActive(channel, UnDefType.UNDEF);
            return;
        }
        double raw = pressure.getAsDouble();
        double converted = switch (unit.toLowerCase(Locale.ROOT)) {
            case "bar" -> raw / 10.0;
            case "kpa" -> raw * 5.0;
            default -> raw;
        };
        String normalizedUnit = switch (unit.toLowerCase(Locale.ROOT)) {
            case "kpa" -> "kPa";
            default -> unit;
        };
        updateStateIfActive(channel, quantity(converted, normalizedUnit));
    }

    /**
     * Fahrenheit is chosen only for the unit F, in any case; any other or missing unit is taken as
     * Celsius, while a missing value still yields UNDEF.
     */
    private void updateTemperature(String channel, JsonObject temperature) {
        String unit = string(temperature, "unit");
        updateQuantity(channel, temperature, "value", "F".equalsIgnoreCase(unit) ? "\u00b0F" : "\u00b0C", 1);
    }

    private void updateDynamicQuantity(String channel, JsonObject object, String valueName, String unitName) {
        String unit = normalizeUnit(string(object, unitName));
        updateQuantity(channel, object, valueName, unit, 1);
    }

    /**
     * A missing value or a blank unit gives UNDEF; every caller here passes a multiplier of 1.
     */
    private void updateQuantity(String channel, JsonObject object, String name, String unit, double multiplier) {
        JsonElement element = value(object, name);
        if (element == null || unit.isBlank()) {
            updateStateIfActive(channel, UnDefType.UNDEF);
        } else {
            updateStateIfActive(channel, quantity(element.getAsDouble() * multiplier, unit));
        }
    }

    /**
     * Builds text such as 2.5 bar and lets QuantityType parse it. If parsing throws, the channel
     * becomes UNDEF instead of failing the whole endpoint.
     */
    private State quantity(double value, String unit) {
        try {
            return new QuantityType<>(Double.toString(value) + " " + unit);
        } catch (RuntimeException e) {
            return UnDefType.UNDEF;
        }
    }

    private void updatePercent(String channel, JsonObject object, String name) {
        JsonElement element = value(object, name);
        updateStateIfActive(channel, element == null ? UnDefType.UNDEF
                : new QuantityType<>(normalizePercent(element.getAsBigDecimal()), Units.PERCENT));
    }

    /**
     * Values from 0 to 1 inclusive are treated as fractions and scaled by 100: 0.85 becomes 85.00
     * and 1 becomes 100. Anything else, such as 85 or -5, is returned unchanged.
     */
    static BigDecimal normalizePercent(BigDecimal value) {
        return value.signum() >= 0 && value.compareTo(BigDecimal.ONE) <= 0 ? value.movePointRight(2) : value;
    }

    /**
     * getAsBigDecimal throws on non-numeric text. The exception escapes process and is recorded by
     * the poll as INVALID_DATA for that endpoint.
     */
    private void updateNumber(String channel, JsonObject object, String name) {
        JsonElement element = value(object, name);
        updateStateIfActive(channel,
                element == null ? UnDefType.UNDEF : new DecimalType(element.getAsBigDecimal()));
    }

    private void updateBoolean(String channel, JsonObject object, String name) {
        JsonElement element = value(object, name);
        // Gson reads a string primitive as true only when it spells true, ignoring case; any other
        // text gives OFF.
        updateStateIfActive(channel, element == null ? UnDefType.UNDEF : OnOffType.from(element.getAsBoolean()));
    }

    /**
     * Blank or missing gives UNDEF; otherwise only on, in any case, maps to ON and every other
     * text to OFF.
     */
    private void updateOnOffString(String channel, JsonObject object, String name) {
        String text = string(object, name);
        updateStateIfActive(channel,
                text.isBlank() ? UnDefType.UNDEF : OnOffType.from("on".equalsIgnoreCase(text)));
    }

    private void updateString(String channel, JsonObject object, String name) {
        String text = string(object, name);
        updateStateIfActive(channel, text.isBlank() ? UnDefType.UNDEF : new StringType(text));
    }

    /**
     * Returns null when the thing has no bridge or the bridge's handler is of another type;
     * callers treat both cases as the account being unavailable.
     */
    private @Nullable PleosAccountHandler getAccountHandler() {
        Bridge bridge = getBridge();
        if (bridge == null) {
            return null;
        }
        return bridge.getHandler() instanceof PleosAccountHandler account ? account : null;
    }

    /**
     * Maps an endpoint to the group of its timestamp channel, such as powertrains to
     * powertrain#timestamp; unknown endpoints fall into the diagnostic group.
     */
    private static String endpointChannel(String endpoint, String field) {
        return switch (endpoint) {
            case "batteries" -> "battery#" + field;
            case "powertrains" -> "powertrain#" + field;
            case "driving" -> "driving#" + field;
            case "status" -> "body#" + field;
            case "locations" -> "location#" + field;
            default -> "diagnostic#" + field;
        };
    }

    /**
     * Matching ignores case: kph becomes km/h and mile becomes mi. Unknown units pass through
     * unchanged, so one that cannot be parsed ends up as UNDEF in quantity.
     */
    private static String normalizeUnit(String unit) {
        return switch (unit.toLowerCase(Locale.ROOT)) {
            case "km", "kilometer", "kilometers" -> "km";
            case "mi", "mile", "miles" -> "mi";
            case "kph" -> "km/h";
            case "mph" -> "mph";
            case "mps" -> "m/s";
            default -> unit;
        };
    }

    /**
     * Parses an ISO-8601 instant. A missing, blank or unparsable value gives null instead of an
     * exception, which makes process treat the payload as new every time.
     */
    private static @Nullable Instant instant(JsonObject object, String name) {
        String value = string(object, name);
        try {
            return value.isBlank() ? null : Instant.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Returns the first object whose type field matches, ignoring case, or a new empty object so
     * callers can keep chaining lookups.
     */
    private static JsonObject findByType(JsonArray array, String type) {
        for (var element : array) {
            if (element.isJsonObject() && type.equalsIgnoreCase(string(element.getAsJsonObject(), "type"))) {
                return element.getAsJsonObject();
            }
        }
        return new JsonObject();
    }

    private static JsonObject first(JsonArray array) {
        return at(array, 0);
    }

    /**
     * An out-of-range index and a non-object entry both give an empty object.
     */
    private static JsonObject at(JsonArray array, int index) {
        return index >= 0 && index < array.size() && array.get(index).isJsonObject() ? array.get(index).getAsJsonObject()
                : new JsonObject();
    }

    private static JsonObject object(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /**
     * Only primitives count as values. Objects, arrays and JSON null all give null, so a nested
     * structure where a scalar is expected becomes UNDEF.
     */
    private static @Nullable JsonElement value(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() && element.isJsonPrimitive() ? element : null;
    }

    /**
     * Numbers and booleans come back as their text. Anything missing comes back as an empty
     * string, which the callers treat as absent.
     */
    private static String string(JsonObject object, String name) {
        JsonElement element = value(object, name);
        return element == null ? "" : element.getAsString();
    }

    /**
     * Skips nested objects and arrays, so ["A", {}, "B"] gives A,B.
     */
    private static String join(JsonArray array) {
        StringBuilder result = new StringBuilder();
        for (JsonElement element : array) {
            if (!element.isJsonPrimitive()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(',');
            }
            result.append(element.getAsString());
        }
        return result.toString();
    }

    /**
     * Keeps the first three and last four characters, so ABC1234567 becomes ABC***4567. VINs
     * shorter than 8 are masked completely, because the two kept parts would otherwise show every
     * character.
     */
    private static String maskVin(String vin) {
        return vin.length() < 8 ? "***" : vin.substring(0, 3) + "***" + vin.substring(vin.length() - 4);
    }
}

/*
 * Validates the account configuration, builds one PleosApiClient and fetches the vehicle list at
 * once and then every 24 hours, using the outcome only to set the bridge status. Discovery,
 * vehicle queries and history queries all go through the same client. The volatile active flag is
 * set last in initialize and cleared under lifecycleLock in dispose, so scheduled work and status
 * updates stop once the bridge is disposed. An HTTP 429 reply adds a single one-shot retry
 * alongside the daily schedule.
 */
package org.openhab.binding.pleos.internal.handler;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.openhab.binding.pleos.internal.api.PleosApiClient;
import org.openhab.binding.pleos.internal.api.PleosApiException;
import org.openhab.binding.pleos.internal.api.PleosVehicle;
import org.openhab.binding.pleos.internal.config.PleosAccountConfiguration;
import org.openhab.binding.pleos.internal.discovery.PleosVehicleDiscoveryService;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseBridgeHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bridge that owns one Pleos account authorization.
 */
@NonNullByDefault
public class PleosAccountHandler extends BaseBridgeHandler {
    /**
     * Interval between vehicle-list checks; the first check runs with zero delay once
     * initialization succeeds.
     */
    private static final long VEHICLE_REFRESH_HOURS = 24;

    private final Logger logger = LoggerFactory.getLogger(PleosAccountHandler.class);
    private final HttpClient httpClient;
    /**
     * Guards the active flag together with publishIfActive, so no status update can run after
     * dispose has cleared the flag.
     */
    private final Object lifecycleLock = new Object();

    /**
     * Created only after every configuration check passes and cleared in dispose; methods copy it
     * to a local variable before the null check.
     */
    private @Nullable PleosApiClient apiClient;
    private @Nullable ScheduledFuture<?> refreshJob;
    private @Nullable ScheduledFuture<?> rateLimitRetryJob;
    /**
     * Read without locking by scheduled tasks; it is true from the end of a successful initialize
     * until dispose.
     */
    private volatile boolean active;
    private boolean locationEnabled;
    /**
     * Starts at 30 and is replaced by the configured value, which must be at least 15.
     */
    private int pollInterval = 30;

    public PleosAccountHandler(Bridge bridge, HttpClient httpClient) {
        super(bridge);
        this.httpClient = httpClient;
    }

    @Override
    public void initialize() {
        PleosAccountConfiguration config = getConfigAs(PleosAccountConfiguration.class);
        if (config.clientId.isBlank() || config.clientSecret.isBlank()) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/account-handler.initialize.missing-credentials");
            return;
        }
        if (!List.of("kia", "hyundai", "genesis").contains(config.brand)) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/account-handler.initialize.unsupported-brand");
            return;
        }
        if (config.pollInterval < 15) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/account-handler.initialize.poll-interval");
            return;
        }
        locationEnabled = config.locationEnabled;
        pollInterval = config.pollInterval;
        apiClient = new PleosApiClient(httpClient, config.brand, config.clientId, config.clientSecret);
        // Set after apiClient is assigned, so the refresh scheduled next finds both in place.
        active = true;
        updateStatus(ThingStatus.UNKNOWN);
        refreshJob = scheduler.scheduleWithFixedDelay(this::refreshVehicles, 0, VEHICLE_REFRESH_HOURS,
                TimeUnit.HOURS);
    }

    @Override
    public void dispose() {
        // Clearing active under the lock waits for any status update already inside
        // publishIfActive to finish, and blocks later ones.
        synchronized (lifecycleLock) {
            active = false;
        }
        ScheduledFuture<?> job = refreshJob;
        if (job != null) {
            // cancel(true) interrupts a refresh that is running, and publishIfActive then skips
            // that refresh's status update.
            job.cancel(true);
            refreshJob = null;
        }
        job = rateLimitRetryJob;
        if (job != null) {
            job.cancel(true);
            rateLimitRetryJob = null;
        }
        apiClient = null;
        super.dispose();
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // Any RefreshType command, on any channel, runs a one-off vehicle check on the scheduler
        // rather than on the caller's thread.
        if (active && command instanceof RefreshType) {
            scheduler.execute(this::refreshVehicles);
        }
    }

    @Override
    public Collection<Class<? extends ThingHandlerService>> getServices() {
        return List.of(PleosVehicleDiscoveryService.class);
    }

    /**
     * Throws NOT_INITIALIZED with status 0 when the handler is not active, and returns an empty
     * list if dispose ran during the remote call.
     */
    public List<PleosVehicle> getVehicles() throws PleosApiException {
        PleosApiClient client = apiClient;
        if (!active || client == null) {
            throw new PleosApiException(0, "NOT_INITIALIZED", "Pleos account is not initialized");
        }
        List<PleosVehicle> refreshedVehicles = client.getVehicles();
        return active ? refreshedVehicles : List.of();
    }

    /**
     * Delegates to the current client; only a null client, and not the active flag, produces the
     * NOT_INITIALIZED exception.
     */
    public JsonObject getVehicleData(String vin, String endpoint) throws PleosApiException {
        PleosApiClient client = apiClient;
        if (client == null) {
            throw new PleosApiException(0, "NOT_INITIALIZED", "Pleos account is not initialized");
        }
        return client.getVehicleData(vin, endpoint);
    }

    public JsonObject getHistoricalVehicleData(String vin, String endpoint, LocalDate startDate, LocalDate endDate,
            ZoneId zoneId) throws PleosApiException {
        PleosApiClient client = apiClient;
        if (client == null) {
            throw new PleosApiException(0, "NOT_INITIALIZED", "Pleos account is not initialized");
        }
        return client.getHistoricalVehicleData(vin, endpoint, startDate, endDate, zoneId);
    }

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public int getPollInterval() {
        return pollInterval;
    }

    /**
     * Runs on the daily schedule, on REFRESH and from the 429 retry; it fetches the vehicle list
     * only as a health check and then drops the result.
     */
    private void refreshVehicles() {
        PleosApiClient client = apiClient;
        if (!active || client == null) {
            return;
        }
        try {
            getVehicles();
            publishIfActive(() -> updateStatus(ThingStatus.ONLINE));
        } catch (PleosApiException e) {
            logger.debug("Could not refresh Pleos vehicles: HTTP {}, API code {}", e.getHttpStatus(), e.getApiCode());
            // Authorization failures point to bad credentials: 401 or 403 gives
            // CONFIGURATION_ERROR, while 429 or 500, for example, gives COMMUNICATION_ERROR.
            ThingStatusDetail detail = e.getHttpStatus() == 401 || e.getHttpStatus() == 403
                    ? ThingStatusDetail.CONFIGURATION_ERROR
                    : ThingStatusDetail.COMMUNICATION_ERROR;
            publishIfActive(() -> updateStatus(ThingStatus.OFFLINE, detail,
                    "@text/account-handler.api-error [\"" + e.getApiCode() + "\"]"));
            scheduleRateLimitRetry(e);
        }
    }

    /**
     * Synchronized on the handler, so concurrent failures cannot both schedule a retry; while one
     * retry is still pending, no second one is added.
     */
    private synchronized void scheduleRateLimitRetry(PleosApiException exception) {
        if (exception.getHttpStatus() != 429 || !active) {
            return;
        }
        ScheduledFuture<?> job = rateLimitRetryJob;
        if (job != null && !job.isDone()) {
            return;
        }
        // Uses the server's retry-after seconds when they are positive and 60 otherwise, so 0
        // gives a 60 second wait and 120 gives 120.
        long delay = exception.getRetryAfterSeconds() > 0 ? exception.getRetryAfterSeconds() : 60;
        rateLimitRetryJob = scheduler.schedule(this::refreshVehicles, delay, TimeUnit.SECONDS);
    }

    /** Runs a status transition only while the handler/thread are still owned by the current lifecycle. */
    private boolean publishIfActive(Runnable action) {
        synchronized (lifecycleLock) {
            // An interrupt, such as the one sent by cancel(true) in dispose, also drops the
            // update.
            if (!active || Thread.currentThread().isInterrupted()) {
                return false;
            }
            action.run();
            return true;
        }
    }
}

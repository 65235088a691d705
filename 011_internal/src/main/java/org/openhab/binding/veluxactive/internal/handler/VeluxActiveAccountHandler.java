/*
 * Runs one account's OAuth session and pushes every piece of remote work for it through a single
 * ordered worker queue. initialize, dispose and handleRemoval each bump a generation counter. Each
 * queued task or scheduled callback captures that counter and drops its effects once it has
 * changed, so work from an earlier lifecycle cannot touch the current one. A successful
 * authentication schedules a token refresh shortly before expiry and, when child things exist,
 * starts polling. A poll reads module topology first, then issues one home-status request per home
 * and hands the result to each module handler. Module commands run through the same queue, and an
 * accepted command switches polling to a short fast burst.
 */
package org.openhab.binding.veluxactive.internal.handler;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.ModuleRequestContext;
import org.openhab.binding.veluxactive.internal.VeluxActiveApi;
import org.openhab.binding.veluxactive.internal.api.ModuleInfo;
import org.openhab.binding.veluxactive.internal.api.ModuleType;
import org.openhab.binding.veluxactive.internal.api.dto.HomeStatus;
import org.openhab.binding.veluxactive.internal.api.dto.serialization.VeluxActiveTokenResponseDeserializer;
import org.openhab.binding.veluxactive.internal.config.VeluxActiveAccountConfiguration;
import org.openhab.binding.veluxactive.internal.discovery.VeluxActiveDiscoveryService;
import org.openhab.binding.veluxactive.internal.exception.ApiException;
import org.openhab.binding.veluxactive.internal.exception.ApiUnauthorizedException;
import org.openhab.core.auth.client.oauth2.AccessTokenResponse;
import org.openhab.core.auth.client.oauth2.OAuthClientService;
import org.openhab.core.auth.client.oauth2.OAuthException;
import org.openhab.core.auth.client.oauth2.OAuthFactory;
import org.openhab.core.auth.client.oauth2.OAuthResponseException;
import org.openhab.core.common.ThreadPoolManager;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.BaseBridgeHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.openhab.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Bridge handler for a VELUX ACTIVE account; owns the access token and all API calls. */
@NonNullByDefault
public class VeluxActiveAccountHandler extends BaseBridgeHandler {
    private final Logger logger = LoggerFactory.getLogger(VeluxActiveAccountHandler.class);
    /**
     * Used both as the retry delay after transient authentication failures and as the upper bound
     * of the token refresh margin.
     */
    private static final long RETRY_SECONDS = 60;
    /**
     * Delay between polls while fast polls remain; an accepted command sets six of them, so
     * polling runs at five-second steps until they are used up.
     */
    private static final int FAST_POLL_SECONDS = 5;
    private final ScheduledExecutorService authenticationScheduler;
    private final OAuthFactory oAuthFactory;
    private final Executor executor;
    private final VeluxActiveApi api;
    private final TimeZoneProvider timeZoneProvider;
    /**
     * Set only after a complete token response and cleared on every authentication failure and on
     * release; tasks copy it into a local before each API call.
     */
    private @Nullable String accessToken;
    private @Nullable ScheduledFuture<?> scheduledPoll;
    /**
     * Maps gateway module IDs to home IDs; replaced as a whole immutable map by refreshTopology
     * and read without the lock by homeId.
     */
    private volatile Map<String, String> gatewayHomes = Map.of();
    /**
     * False after dispose or removal; discovery, polling and commands are refused while it is
     * false.
     */
    private boolean running;
    /**
     * True from the moment a poll task is queued until it finishes, so a second request is folded
     * into pollRequested instead of queuing a duplicate poll.
     */
    private boolean pollQueued;
    /**
     * Records a poll request that arrived while a poll was queued or running; the finishing poll
     * then schedules the next one with zero delay.
     */
    private boolean pollRequested;
    /**
     * Counts the remaining five-second polls after an accepted command; each rescheduled poll
     * decrements it until it reaches zero.
     */
    private int fastPollsRemaining;
    /**
     * Incremented by initialize, dispose and handleRemoval; every queued task and scheduled
     * callback compares its captured session with this value under the handler lock.
     */
    private long generation;

    /** Serializes account work. */
    private CompletableFuture<@Nullable Void> work = CompletableFuture.completedFuture(null);

    /**
     * At most one pending authentication retry or token refresh; finish cancels the old one before
     * scheduling the next.
     */
    private @Nullable ScheduledFuture<?> scheduledAuthentication;
    private @Nullable OAuthClientService client;
    /**
     * Persistent OAuth service handle; kept after an ordinary release so the stored refresh token
     * can be reused, and cleared only when the tokens are deleted.
     */
    private @Nullable String handle;
    /**
     * The configuration from the last start, kept even when it is invalid, so that the next start
     * can detect changed credentials and recoverAuthentication can authenticate again.
     */
    private @Nullable VeluxActiveAccountConfiguration previousConfiguration;

    /** Creates the OSGi account bridge. */
    public VeluxActiveAccountHandler(Bridge bridge, OAuthFactory oAuthFactory, VeluxActiveApi api,
            TimeZoneProvider timeZoneProvider) {
        super(bridge);
        this.oAuthFactory = oAuthFactory;
        this.api = api;
        this.timeZoneProvider = timeZoneProvider;
        // Shared named pool; because enqueue chains each task onto the previous one, account work
        // still runs one task at a time on it.
        executor = ThreadPoolManager.getPool("binding-veluxactive");
        // Token refreshes and poll timers use the base handler's scheduler, but every callback
        // hands its actual work back to the ordered worker.
        authenticationScheduler = scheduler;
    }

    /** Creates an account bridge with an injected executor and scheduler. */
    VeluxActiveAccountHandler(Bridge bridge, OAuthFactory oAuthFactory, Executor executor,
            ScheduledExecutorService authenticationScheduler, VeluxActiveApi api, TimeZoneProvider timeZoneProvider) {
        super(bridge);
        this.oAuthFactory = oAuthFactory;
        this.api = api;
        this.timeZoneProvider = timeZoneProvider;
        this.executor = executor;
        this.authenticationScheduler = authenticationScheduler;
    }

    @Override
    public synchronized void initialize() {
        // Cleared so homeId returns an empty string, and commands for modules are rejected, until
        // the new session has fetched topology.
        gatewayHomes = Map.of();
        running = true;
        // Incrementing here invalidates all tasks and timers captured under the previous session
        // before any new work is queued.
        long session = ++generation;
        cancelPolling();
        cancelScheduledAuthentication();
        // The configuration is read once on the caller thread and passed along, so every step of
        // this session works from the same values.
        VeluxActiveAccountConfiguration configuration = getConfigAs(VeluxActiveAccountConfiguration.class);
        updateStatus(ThingStatus.UNKNOWN);
        // Token acquisition involves network I/O, so it runs on the worker and initialize returns
        // immediately with status UNKNOWN.
        enqueue(session, () -> start(session, configuration));
    }

    /** Validates configuration and starts OAuth authentication on the account worker. */
    private void start(long session, VeluxActiveAccountConfiguration config) {
        VeluxActiveAccountConfiguration previous = previousConfiguration;
        // On the first start previous is null, so stored tokens are only released, never deleted;
        // they are deleted only when the username or password differ from the last configuration.
        release(previous != null && !previous.hasSameCredentials(config));
        // Checked after release so that a superseded start still frees the old client but creates
        // no new one.
        if (!isCurrent(session)) {
            return;
        }
        previousConfiguration = config;
        // A retry delay of zero schedules nothing, so a configuration error stays until the thing
        // is reinitialized with new settings.
        if (config.refreshInterval() < VeluxActiveAccountConfiguration.MINIMUM_REFRESH_INTERVAL) {
            finish(session, config, ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/offline.conf-error.account.refresh-interval", 0);
            return;
        }
        if (!config.isComplete()) {
            finish(session, config, ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                    "@text/offline.conf-error.account.credentials-required", 0);
            return;
        }
        String raw = "YOUR_CLIENT_ID" + "\n" + config.username();
        // A name-based UUID of the client ID and username gives the same handle across restarts,
        // so stored tokens are found again, while a different username yields a new handle.
        String serviceHandle = getThing().getUID() + ":"
                + UUID.nameUUIDFromBytes(raw.getBytes(StandardCharsets.UTF_8));
        OAuthClientService newClient = oAuthFactory
                .createOAuthClientService(serviceHandle, "https://api.netatmo.com/oauth2/token", null,
                        "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "velux_scopes", false)
                .withGsonBuilder(new GsonBuilder().registerTypeAdapter(AccessTokenResponse.class,
                        new VeluxActiveTokenResponseDeserializer()));
        handle = serviceHandle;
        client = newClient;
        // Extra fields sent with every token request.
        newClient.addExtraAuthField("user_prefix", "velux");
        newClient.addExtraAuthField("app_version", "791302006");
        // Runs synchronously on the worker thread that is executing start.
        authenticate(session, config);
    }

    /** Obtains or refreshes the OAuth token without blocking initialize and dispose paths. */
    private void authenticate(long session, VeluxActiveAccountConfiguration config) {
        authenticate(session, config, false);
    }

    /** Performs token acquisition; initial authentication may reuse a cached token. */
    private void authenticate(long session, VeluxActiveAccountConfiguration config, boolean refreshExisting) {
        // The client is null once release has run, so a retry queued before dispose does nothing.
        OAuthClientService oauth = client;
        if (oauth == null || !isCurrent(session)) {
            return;
        }
        try {
            AccessTokenResponse response;
            try {
                // A forced refresh follows a 401 from the API; otherwise the stored token, if any,
                // is returned without a request.
                response = refreshExisting ? oauth.refreshToken() : oauth.getAccessTokenResponse();
                // A stored token that is already inside the refresh margin is refreshed if it has
                // a refresh token; without one the response becomes null and the password grant
                // below is used.
                if (response != null && response.isExpired(Instant.now(), refreshMargin(response))) {
                    String refreshToken = response.getRefreshToken();
                    response = refreshToken == null || refreshToken.isBlank() ? null : oauth.refreshToken();
                }
            } catch (OAuthResponseException e) {
                // invalid_grant here means the stored refresh token is unusable, so the code falls
                // through to a fresh password grant; any other OAuth error goes to the outer
                // handler.
                if (!"invalid_grant".equals(e.getError())) {
                    throw e;
                }
                response = null;
            }
            // Checked again after the network round trip, because dispose or a reinitialize may
            // have happened meanwhile.
            if (!isCurrent(session)) {
                return;
            }
            if (response == null) {
                response = oauth.getAccessTokenByResourceOwnerPasswordCredentials(config.username(), config.password(),
                        "velux_scopes");
            }
            String token = response.getAccessToken();
            Instant createdOn = response.getCreatedOn();
            // An unusable response is turned into an OAuthException, which reports a communication
            // error and retries after RETRY_SECONDS.
            if (token == null || token.isBlank() || createdOn == null || response.getExpiresIn() <= 0) {
                throw new OAuthException("Incomplete token response");
            }
            accessToken = token;
            // The refresh is scheduled at the remaining lifetime minus the margin. For expiresIn
            // 10800 created just now, the margin is 60, so the refresh runs after 10740 s. The
            // Math.max keeps the delay at least 1, because a delay of 0 would schedule no refresh
            // at all.
            long ttl = Duration.between(Instant.now(), createdOn.plusSeconds(response.getExpiresIn())).getSeconds();
            finish(session, config, ThingStatus.ONLINE, ThingStatusDetail.NONE, null,
                    Math.max(1, ttl - refreshMargin(response)));
        } catch (OAuthResponseException e) {
            accessToken = null;
            // These errors mean the server rejected the client or the credentials, so the thing
            // goes to CONFIGURATION_ERROR with no retry; any other error code, or none, counts as
            // transient and is retried after 60 s.
            boolean credentialFailure = switch (e.getError()) {
                case "invalid_grant", "invalid_client", "invalid_request", "unauthorized_client", "access_denied",
                        "unsupported_grant_type", "invalid_scope" -> true;
                case null, default -> false;
            };
            finish(session, config, ThingStatus.OFFLINE,
                    credentialFailure ? ThingStatusDetail.CONFIGURATION_ERROR : ThingStatusDetail.COMMUNICATION_ERROR,
                    credentialFailure ? "@text/offline.conf-error.account.authentication-rejected"
                            : "@text/offline.comm-error.account.authentication-unavailable",
                    credentialFailure ? 0 : RETRY_SECONDS);
        } catch (IOException | OAuthException e) {
            accessToken = null;
            logger.debug("VELUX ACTIVE authentication failure ({})", e.getClass().getSimpleName());
            boolean interrupted = Thread.currentThread().isInterrupted();
            // Preserve interruption wrapped inside OAuth or I/O failures.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                // Walks the cause chain so that an interrupt wrapped inside an OAuth or I/O
                // exception restores the interrupt flag and suppresses the retry.
                if (cause instanceof InterruptedException) {
                    interrupted = true;
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            finish(session, config, ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR,
                    "@text/offline.comm-error.account.authentication-error", interrupted ? 0 : RETRY_SECONDS);
        }
    }

    /** Refreshes up to one minute before expiry, or 10% of shorter token lifetimes. */
    private static int refreshMargin(AccessTokenResponse response) {
        // One tenth of the lifetime, capped at RETRY_SECONDS and floored at zero. For example,
        // expiresIn 3600 gives 360, which is capped to 60; expiresIn 200 gives 20; a negative
        // value gives 0.
        return (int) Math.min(RETRY_SECONDS, Math.max(0, response.getExpiresIn() / 10));
    }

    private synchronized void finish(long session, VeluxActiveAccountConfiguration config, ThingStatus status,
            ThingStatusDetail detail, @Nullable String description, long retrySeconds) {
        // Results of a superseded session are discarded without touching status or timers.
        if (session != generation) {
            return;
        }
        cancelScheduledAuthentication();
        if (detail == ThingStatusDetail.NONE) {
            updateStatus(status, ThingStatusDetail.NONE, description);
        } else {
            updateStatus(status, detail, description);
        }
        // Polling starts only when child things exist; requestPoll itself does nothing once the
        // handler is no longer running.
        if (status == ThingStatus.ONLINE && !getThing().getThings().isEmpty()) {
            requestPoll();
        }
        if (session == generation && retrySeconds > 0) {
            // The timer only queues the work, so the token refresh runs in order with polls and
            // commands rather than concurrently on the scheduler thread.
            scheduledAuthentication = authenticationScheduler.schedule(() -> queueAuthentication(session, config),
                    retrySeconds, TimeUnit.SECONDS);
        }
    }

    /** Moves delayed authentication retries through the same ordered worker as other account work. */
    private synchronized void queueAuthentication(long session, VeluxActiveAccountConfiguration config) {
        // Runs on the scheduler thread, so the session is checked under the lock before the retry
        // is queued.
        if (session == generation) {
            scheduledAuthentication = null;
            enqueue(session, () -> authenticate(session, config));
        }
    }

    private synchronized boolean isCurrent(long session) {
        return session == generation;
    }

    private void enqueue(long session, Runnable task) {
        // handleAsync runs the next task after the previous one, whether that one succeeded or
        // failed, and each stage returns null. A failing task therefore never blocks the tasks
        // queued after it.
        work = work.handleAsync((ignored, failure) -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                logger.debug("Unexpected VELUX ACTIVE authentication failure", e);
                // Status updates and the generation check happen under the handler lock, so an
                // error from a superseded task cannot overwrite the new session's status.
                synchronized (VeluxActiveAccountHandler.this) {
                    if (session == generation) {
                        updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR,
                                "@text/offline.comm-error.account.unexpected-authentication-error");
                    }
                }
            }
            return null;
        }, executor);
    }

    private void cancelScheduledAuthentication() {
        ScheduledFuture<?> scheduled = scheduledAuthentication;
        scheduledAuthentication = null;
        if (scheduled != null) {
            // Does not interrupt a callback that is already running; that callback's own session
            // check makes it a no-op.
            scheduled.cancel(false);
        }
    }

    /** Releases the OAuth service, deleting the stored tokens when requested. */
    private void release(boolean credentialsChanged) {
        String serviceHandle = handle;
        client = null;
        accessToken = null;
        if (serviceHandle != null) {
            // Credential or removal changes delete tokens; ordinary lifecycle work keeps the refresh token.
            if (credentialsChanged) {
                // Deletes the stored access and refresh tokens, so the next start must
                // authenticate with the password.
                oAuthFactory.deleteServiceAndAccessToken(serviceHandle);
                handle = null;
            } else {
                oAuthFactory.ungetOAuthService(serviceHandle);
            }
        }
    }

    @Override
    public synchronized void dispose() {
        gatewayHomes = Map.of();
        running = false;
        long session = ++generation;
        cancelPolling();
        cancelScheduledAuthentication();
        // release does not check the session, so this task still runs after the bump above while
        // the stored refresh token is kept.
        enqueue(session, () -> release(false));
    }

    @Override
    public synchronized void handleRemoval() {
        gatewayHomes = Map.of();
        running = false;
        long session = ++generation;
        cancelPolling();
        cancelScheduledAuthentication();
        // Queued release may run after super.handleRemoval has returned, because it waits behind
        // any earlier account work.
        enqueue(session, () -> release(true));
        super.handleRemoval();
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // No account-level channels.
    }

    @Override
    public Collection<Class<? extends ThingHandlerService>> getServices() {
        return Set.of(VeluxActiveDiscoveryService.class);
    }

    /** Fetches all modules using the authentication token owned by this account. */
    public synchronized void discover(Consumer<List<ModuleInfo>> consumer) {
        // When not running the consumer is never called.
        if (!running) {
            return;
        }
        long session = generation;
        enqueue(session, () -> {
            String token = accessToken;
            // Before the first successful authentication no token exists, and discovery simply
            // does nothing.
            if (token == null || !isCurrent(session)) {
                return;
            }
            try {
                List<ModuleInfo> modules = api.modules(token);
                synchronized (VeluxActiveAccountHandler.this) {
                    if (isCurrent(session)) {
                        // The consumer runs under the handler lock, so the session cannot change
                        // while it is processing the modules.
                        consumer.accept(modules);
                    }
                }
            } catch (ApiUnauthorizedException e) {
                logger.debug("Module discovery failed: {}", e.getMessage());
                // A 401 triggers a forced token refresh right away on the worker, without retrying
                // discovery.
                recoverAuthentication(session, e);
            } catch (ApiException e) {
                logger.debug("Module discovery failed: {}", e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    synchronized void requestPoll() {
        if (!running) {
            return;
        }
        // Folds requests made while a poll is pending into a single immediate follow-up poll.
        if (pollQueued) {
            pollRequested = true;
            return;
        }
        // Any timed poll is cancelled because a poll is about to be queued now.
        ScheduledFuture<?> scheduled = scheduledPoll;
        scheduledPoll = null;
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        pollQueued = true;
        long session = generation;
        enqueue(session, () -> pollModules(session));
    }

    /** Reads every home once, then fans retrieved state back out to all configured modules. */
    private void pollModules(long session) {
        // Declared outside the try so the finally block can tell whether any modules exist and
        // polling should continue.
        List<ModuleRequestContext> requestContexts = new ArrayList<>();
        try {
            if (!isCurrent(session) || accessToken == null) {
                return;
            }
            // The first request pass only captures stable identities, so topology is fetched before polling.
            for (var thing : getThing().getThings()) {
                collectRequestContexts(thing, requestContexts);
            }
            // With no module contexts, no topology request is sent and the finally block schedules
            // no next poll; polling resumes only through a later requestPoll.
            if (!requestContexts.isEmpty()) {
                refreshTopology(session, requestContexts);
                // Collected again because the handlers may capture a different home once the new
                // gateway ownership is published.
                requestContexts.clear();
                for (var thing : getThing().getThings()) {
                    collectRequestContexts(thing, requestContexts);
                }
            }
            // Contexts with a blank home, meaning unknown or ambiguous, are skipped. The rest are
            // grouped so that, for example, three modules in home A and one in home B cause just
            // two status requests.
            Map<String, List<ModuleRequestContext>> byHome = requestContexts.stream()
                    .filter(requestContext -> !requestContext.homeId().isBlank())
                    .collect(Collectors.groupingBy(ModuleRequestContext::homeId));
            for (Map.Entry<String, List<ModuleRequestContext>> entry : byHome.entrySet()) {
                // Re-read for each home because a 401 on an earlier home may have replaced the
                // token or cleared it.
                String token = accessToken;
                if (!isCurrent(session) || token == null) {
                    return;
                }
                try {
                    HomeStatus status = api.homeStatus(token, entry.getKey());
                    synchronized (VeluxActiveAccountHandler.this) {
                        if (isCurrent(session)) {
                            entry.getValue().forEach(
                                    requestContext -> requestContext.handler().update(requestContext, status));
                        }
                    }
                } catch (ApiException e) {
                    // A failed status request marks every module of that home as failed, under the
                    // lock and only for the current session.
                    synchronized (VeluxActiveAccountHandler.this) {
                        if (isCurrent(session)) {
                            entry.getValue().forEach(requestContext -> requestContext.handler().failed(requestContext,
                                    "@text/offline.comm-error.module.status-error"));
                        }
                    }
                    // After a forced refresh the loop goes on, so the remaining homes use the new
                    // token.
                    if (e instanceof ApiUnauthorizedException) {
                        recoverAuthentication(session, e);
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (VeluxActiveAccountHandler.this) {
                if (isCurrent(session)) {
                    // Cleared only for the current session; a newer lifecycle has already reset
                    // these flags in cancelPolling.
                    pollQueued = false;
                    // The next poll is scheduled only while modules exist, a token is held and the
                    // thread is not interrupted.
                    if (!requestContexts.isEmpty() && accessToken != null && !Thread.currentThread().isInterrupted()) {
                        // The delay is zero when a request arrived during this poll, five seconds
                        // during a fast burst, and otherwise the configured refresh interval. The
                        // fast counter is decremented even when the delay is zero.
                        long delay = pollRequested ? 0
                                : fastPollsRemaining > 0 ? FAST_POLL_SECONDS
                                        : getConfigAs(VeluxActiveAccountConfiguration.class).refreshInterval();
                        if (fastPollsRemaining > 0) {
                            fastPollsRemaining--;
                        }
                        pollRequested = false;
                        // The timer re-enters requestPoll, so the next poll runs on the worker and
                        // respects pollQueued.
                        scheduledPoll = authenticationScheduler.schedule(() -> {
                            synchronized (VeluxActiveAccountHandler.this) {
                                if (isCurrent(session)) {
                                    requestPoll();
                                }
                            }
                        }, delay, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    private void collectRequestContexts(Thing thing, List<ModuleRequestContext> requestContexts) {
        var handler = thing.getHandler();
        // Only module handlers contribute, and a null captured context is skipped.
        if (handler instanceof VeluxActiveModuleHandler module) {
            ModuleRequestContext requestContext = module.captureRequestContext();
            if (requestContext != null) {
                requestContexts.add(requestContext);
            }
        }
        // Recurses into nested bridges so that modules below gateway bridges are included.
        if (thing instanceof Bridge bridge) {
            for (var child : bridge.getThings()) {
                collectRequestContexts(child, requestContexts);
            }
        }
    }

    /** Refreshes gateway home ownership and indoor sensor topology. */
    private void refreshTopology(long session, List<ModuleRequestContext> requestContexts) throws InterruptedException {
        String token = accessToken;
        if (token == null || !isCurrent(session)) {
            return;
        }
        try {
            List<ModuleInfo> modules = api.modules(token);
            synchronized (VeluxActiveAccountHandler.this) {
                if (!isCurrent(session)) {
                    return;
                }
                Map<String, String> homes = new HashMap<>();
                for (ModuleInfo module : modules) {
                    if (module.type() == ModuleType.GATEWAY) {
                        // A gateway listed under two different homes maps to an empty string, so
                        // homeId treats it as ambiguous and its modules are left out of polling
                        // and commands.
                        homes.merge(module.moduleId(), module.homeId(), (first, second) -> first.equals(second) ? first
                                : "");
                    }
                }
                // Published as one immutable map through the volatile field, so homeId never sees
                // a half-built map.
                gatewayHomes = Map.copyOf(homes);
                for (ModuleRequestContext requestContext : requestContexts) {
                    if (requestContext.handler() instanceof VeluxActiveGatewayHandler gateway) {
                        // Passes true when the home captured in the context differs from the
                        // freshly resolved one.
                        gateway.homeResolved(!requestContext.homeId()
                                .equals(homeId(requestContext.moduleId())));
                    }
                    if (requestContext.handler() instanceof VeluxActiveIndoorSensorHandler sensor) {
                        // Captured again so the topology is applied to the sensor's current
                        // context rather than the one from the first pass.
                        ModuleRequestContext currentRequestContext = sensor.captureRequestContext();
                        if (currentRequestContext != null) {
                            sensor.updateTopology(currentRequestContext, modules);
                        }
                    }
                }
            }
        } catch (ApiUnauthorizedException e) {
            logger.debug("Could not refresh module topology: {}", e.getMessage());
            recoverAuthentication(session, e);
        } catch (ApiException e) {
            logger.debug("Could not refresh module topology: {}", e.getMessage());
        }
    }

    /** Returns the current home or an empty string when ownership is absent or ambiguous. */
    String homeId(String moduleId) {
        return gatewayHomes.getOrDefault(moduleId, "");
    }

    /**
     * Only a gateway handler can lock; for any other handler the call does nothing.
     */
    void lock(ModuleRequestContext requestContext) {
        if (requestContext.handler() instanceof VeluxActiveGatewayHandler gateway) {
            sendCommand(requestContext,
                    (token, timezone) -> api.lock(token, requestContext.homeId(), requestContext.moduleId(), timezone),
                    () -> gateway.lockAccepted(requestContext));
        }
    }

    void unlock(ModuleRequestContext requestContext) {
        if (requestContext.handler() instanceof VeluxActiveGatewayHandler gateway) {
            sendCommand(requestContext, (token, timezone) -> {
                // The signature is built inside the command, so it is created on the worker just
                // before the request, using the API's signing time.
                Map<String, Object> signature = gateway.sign(requestContext, requestContext.moduleId(), "scenario",
                        "home", api.signingTime());
                api.unlock(token, requestContext.homeId(), requestContext.moduleId(), timezone, signature);
            }, () -> gateway.unlockAccepted(requestContext));
        }
    }

    void setSignedPosition(ModuleRequestContext requestContext, int position) {
        // A signed position needs a parent gateway context and an opening handler; otherwise
        // nothing is sent.
        ModuleRequestContext parent = requestContext.parent();
        if (parent != null && parent.handler() instanceof VeluxActiveGatewayHandler gateway
                && requestContext.handler() instanceof VeluxActiveOpeningHandler opening) {
            sendCommand(requestContext, (token, timezone) -> {
                Map<String, Object> signature = gateway.sign(parent, requestContext.moduleId(), "target_position",
                        position, api.signingTime());
                api.setSignedPosition(token, requestContext.homeId(), requestContext.moduleId(), parent.moduleId(),
                        position, timezone, signature);
            }, () -> opening.positionAccepted(requestContext, position));
        }
    }

    /**
     * Unlike sendCommand, every path that does not call accepted calls rejected, including a
     * handler that is not running, a missing token or a stale context.
     */
    synchronized void retrieveKey(ModuleRequestContext requestContext, Runnable accepted, Runnable rejected) {
        if (!running) {
            rejected.run();
            return;
        }
        long session = generation;
        enqueue(session, () -> {
            String token = accessToken;
            if (token == null || !isCurrent(session) || requestContext.homeId().isBlank()
                    || !requestContext.handler().isRequestContextCurrent(requestContext)) {
                rejected.run();
                return;
            }
            try {
                api.retrieveKey(token, requestContext.homeId(), requestContext.moduleId(),
                        timeZoneProvider.getTimeZone().getId());
                synchronized (VeluxActiveAccountHandler.this) {
                    // Checked again after the request, because the module's context or the session
                    // may have changed during the network call.
                    if (isCurrent(session) && requestContext.handler().isRequestContextCurrent(requestContext)) {
                        accepted.run();
                    } else {
                        rejected.run();
                    }
                }
            } catch (ApiUnauthorizedException e) {
                rejected.run();
                recoverAuthentication(session, e);
            } catch (ApiException e) {
                rejected.run();
            } catch (InterruptedException e) {
                rejected.run();
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Unsigned variant; the caller supplies the gateway ID instead of a parent context.
     */
    void setPosition(ModuleRequestContext requestContext, String gatewayId, int position) {
        if (requestContext.handler() instanceof VeluxActiveOpeningHandler opening) {
            sendCommand(requestContext,
                    (token, timezone) -> api.setPosition(token, requestContext.homeId(), requestContext.moduleId(),
                            gatewayId, position, timezone),
                    () -> opening.positionAccepted(requestContext, position));
        }
    }

    /**
     * Has no handler type check and no acceptance callback, but a successful call still starts
     * fast polling.
     */
    void stopMovements(ModuleRequestContext requestContext, String gatewayId) {
        sendCommand(requestContext,
                (token, timezone) -> api.stopMovements(token, requestContext.homeId(), gatewayId, timezone),
                () -> {
                });
    }

    /**
     * Requests are dropped without a callback when the handler is not running, the token is
     * missing, the home is blank or the context is stale.
     */
    private synchronized void sendCommand(ModuleRequestContext requestContext, ModuleCommand command,
            Runnable accepted) {
        if (!running) {
            return;
        }
        long session = generation;
        enqueue(session, () -> {
            String token = accessToken;
            if (token == null || !isCurrent(session) || requestContext.homeId().isBlank()
                    || !requestContext.handler().isRequestContextCurrent(requestContext)) {
                return;
            }
            try {
                command.execute(token, timeZoneProvider.getTimeZone().getId());
                synchronized (VeluxActiveAccountHandler.this) {
                    if (isCurrent(session)
                            && requestContext.handler().isRequestContextCurrent(requestContext)) {
                        accepted.run();
                        // Six fast polls follow so that movement is reflected in state soon after
                        // the command.
                        fastPollsRemaining = 6;
                        // Called under the lock; if a poll is already queued this only marks it
                        // for an immediate follow-up.
                        requestPoll();
                    }
                }
            } catch (ApiUnauthorizedException e) {
                // The module is told the command failed before the token refresh starts.
                synchronized (VeluxActiveAccountHandler.this) {
                    if (isCurrent(session)) {
                        requestContext.handler().failed(requestContext,
                                "@text/offline.comm-error.module.command-error");
                    }
                }
                recoverAuthentication(session, e);
            } catch (ApiException e) {
                synchronized (VeluxActiveAccountHandler.this) {
                    if (isCurrent(session)) {
                        requestContext.handler().failed(requestContext,
                                "@text/offline.comm-error.module.command-error");
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /** Forces a token refresh after the API rejected the access token. */
    private void recoverAuthentication(long session, ApiException error) {
        // Uses the configuration of the last start; if it is null, nothing has been started yet
        // and no recovery happens.
        VeluxActiveAccountConfiguration config = previousConfiguration;
        if (error instanceof ApiUnauthorizedException && config != null && isCurrent(session)) {
            authenticate(session, config, true);
        }
    }

    @FunctionalInterface
    private interface ModuleCommand {
        /**
         * Receives the current token and the system time zone ID; API and interrupt failures pass
         * through to sendCommand's handlers.
         */
        void execute(String token, String timezone) throws ApiException, InterruptedException;
    }

    private void cancelPolling() {
        ScheduledFuture<?> scheduled = scheduledPoll;
        scheduledPoll = null;
        if (scheduled != null) {
            scheduled.cancel(false);
        }
        // Resets all poll state so the next lifecycle starts with no pending or fast polls.
        pollQueued = false;
        pollRequested = false;
        fastPollsRemaining = 0;
    }
}

/*
 * Bridge handler for a cloud account that polls the cloud login endpoint and reports the units it
 * finds to the discovery service. initialize stores the configuration, marks the bridge ONLINE and
 * calls connect. connect schedules updateData to run first after 5 seconds and then every refresh
 * seconds. Each poll POSTs the credentials as JSON, walks the zoneTable maps in the response and
 * passes each serial and its device map to the discovery service. The poll sets ONLINE on success,
 * OFFLINE with CONFIGURATION_ERROR on a 401 and OFFLINE with COMMUNICATION_ERROR on other
 * failures.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.openhab.core.config.core.status.ConfigStatusMessage;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.ThingRegistry;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.ConfigStatusBridgeHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NonNullByDefault
public class MitsubishiKumoCloudAccountHandler extends ConfigStatusBridgeHandler  {
    private final Logger logger = LoggerFactory.getLogger(MitsubishiKumoCloudAccountHandler.class);
    private @Nullable MitsubishiKumoCloudAccountConfiguration config;
    /**
     * The single scheduled poll; every reschedule cancels it first so only one poll is active.
     */
    private @Nullable Future<?> updatesTask;
    private @Nullable URL baseURL;
    /**
     * Poll interval in seconds, copied from the configuration in connect.
     */
    private int refresh;
    private final HttpClient httpClient;
    /**
     * Stays null until setDiscoveryService is called; until then each polled unit only logs a
     * warning.
     */
    private @Nullable MitsubishiKumoCloudDiscoveryService discoveryService;
    private @Nullable ThingRegistry thingRegistry;

    public MitsubishiKumoCloudAccountHandler(Bridge bridge, @Nullable ThingRegistry thingRegistry, HttpClient commonHttpClient) {
        super(bridge);
        this.thingRegistry = thingRegistry;
        this.httpClient = commonHttpClient;
        logger.debug("ThingRegistry: " + thingRegistry);
    }

    public @Nullable ThingRegistry getThingRegistry() {
        return thingRegistry;
      }

    @Override
    public Collection<Class<? extends ThingHandlerService>> getServices() {
        // Tells the framework to create the discovery service alongside this bridge.
        return Collections.singleton(MitsubishiKumoCloudDiscoveryService.class);
    }

    public Collection<ConfigStatusMessage> getConfigStatus() {
        Collection<ConfigStatusMessage> status = new ArrayList<ConfigStatusMessage>();

        MitsubishiKumoCloudAccountConfiguration config = getConfigAs(MitsubishiKumoCloudAccountConfiguration.class);
        // Only reports problems and blocks nothing; connect still schedules with whatever interval
        // is set. With no errors the list is empty.
        if ((config.username.isBlank())) {
            logger.warn("serialNumber is empty");
            status.add(ConfigStatusMessage.Builder.error("username").withMessageKeySuffix("empty-invalid").withArguments("username").build());
        }
        if ((config.password.isBlank())) {
            logger.warn("password is empty");
            status.add(ConfigStatusMessage.Builder.error("password").withMessageKeySuffix("empty-invalid").withArguments("password").build());
        }

        // Intervals below ten minutes are flagged, for example 300; the default of 3600 passes.
        if (config.refreshInterval < 600) {
            logger.warn("refreshInterval is too small: {}", config.refreshInterval);
            status.add(ConfigStatusMessage.Builder.error("refreshInterval").withMessageKeySuffix("refresh-invalid").withArguments("refreshInterval").build());
        }

        return status;
    }

    @Override
    public void dispose() {
        // cancel(false) lets a poll that is already running finish; only later runs are stopped.
        stopUpdateTasks();
    }

    @Override
    public void initialize() {
        // updateData reads the credentials from this field, so it must be set before the first
        // poll; the ONLINE status set next is provisional until a poll succeeds or fails.
        config = getConfigAs(MitsubishiKumoCloudAccountConfiguration.class);
        goOnline();
        connect();
    }

    protected void goOnline() {
        // Repeated calls leave an already ONLINE status untouched.
        if (this.getThing().getStatus() != ThingStatus.ONLINE) {
            updateStatus(ThingStatus.ONLINE);
        }
    }

    protected void goOffline(ThingStatusDetail detail, String reason) {
        if (this.getThing().getStatus() != ThingStatus.OFFLINE) {
            updateStatus(ThingStatus.OFFLINE, detail, reason);
        }
    }

    private void connect() {
        stopUpdateTasks();
        MitsubishiKumoCloudAccountConfiguration config = getConfigAs(MitsubishiKumoCloudAccountConfiguration.class);
        try {
            baseURL = new URL("https://geo-c.kumocloud.com/login");
            refresh = config.refreshInterval;
            // scheduleWithFixedDelay rejects a non-positive delay, so a refreshInterval of 0
            // throws IllegalArgumentException here and the catch marks the bridge OFFLINE with
            // CONFIGURATION_ERROR.
            startUpdatesTask(5); // first update after 5 seconds
        } catch (Exception e) {
            logger.debug("Could not connect to URL  {}", "https://geo-c.kumocloud.com/login", e);
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR, e.getMessage());
        }
    }

    /**
     * Synchronized so two callers cannot each schedule a poll; with a fixed delay the next run
     * starts refresh seconds after the previous one ends, not after it starts.
     */
    private synchronized void startUpdatesTask(int initialDelay) {
        stopUpdateTasks();
        updatesTask = scheduler.scheduleWithFixedDelay(this::updateData, initialDelay, refresh, TimeUnit.SECONDS);
    }

    private void stopUpdateTasks() {
        // The field is read once, so the check and the cancel act on the same reference.
        Future<?> localUpdatesTask = updatesTask;
        if (isFutureValid(localUpdatesTask)) {
            localUpdatesTask.cancel(false);
        }
    }

    private boolean isFutureValid(@Nullable Future<?> future) {
        // A task that has already finished still counts as valid; cancelling it has no effect.
        if (future == null || future.isCancelled()) {
            return false;
        }
        return true;
    }

    private String sendRequest(Request request) throws KumoCloudAuthenticationException, KumoCloudCommunicationException {
        logger.trace("sendRequest: requesting {}", request.getURI());

        ContentResponse response;
        try {
            response = request.send();
            logger.trace("Response code {}", response.getStatus());
            // 401 is singled out so updateData can report bad credentials separately; any other
            // status except 200, even another 2xx, becomes a communication error.
            if (response.getStatus() == 401) {
                throw new KumoCloudAuthenticationException("Failed to Authenticate");
            }
            if (response.getStatus() != 200) {
                throw new KumoCloudCommunicationException("Error communicating with Kumo Cloud service. Error Code: " + response.getStatus());
            }
            String content = response.getContentAsString();
            logger.trace("sendRequest: response {}", content);
            return content;

        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            throw new KumoCloudCommunicationException(e);
        }
    }

    /**
     * The nullable fields config and baseURL are dereferenced directly; if either is null, the
     * NullPointerException lands in the RuntimeException catch below.
     */
    @SuppressWarnings("null")
    protected void updateData() {
        try {
            logger.debug("updateData");

            // example body:
            // {"username":"...","password":"...","appVersion":"2.2.0"}

            Map<String, String> body = new HashMap<>();
            body.put("username", config.username);
            body.put("password", config.password);
            body.put("appVersion", "2.2.0");

            // Gson escapes any quotes or special characters in the credentials.
            Gson gson = new GsonBuilder().create();
            String json = gson.toJson(body);

            Request request = httpClient.newRequest(baseURL.toURI()).timeout(MitsubishiKumoCloudBindingConstants.TIMEOUT_SECONDS, TimeUnit.SECONDS);
            request.method("POST");
            request.accept("application/json", "text/plain", "*/*");
            request.content(new StringContentProvider(json), "application/json");
            request.header("Accept-Encoding", "gzip, deflate, br");
            request.header("Accept-Language", "en-US,en");

            logger.debug("request: {}", request);

            String result = sendRequest(request);

            logger.debug("Json: " + result);

            // the third element of the response holds the children, each with a zoneTable keyed by serial
            List list = gson.fromJson(result, ArrayList.class);
            Map map = (Map)list.get(2);
            list = (List)map.get("children");

            for (Object object : list) {
                Map zoneTable = (Map)object;
                // A child without a zoneTable yields null and the keySet call throws; units passed
                // to discovery before that point stay reported.
                zoneTable = (Map)zoneTable.get("zoneTable");
                for (Object keyObject : zoneTable.keySet()) {
                    String key = (String)keyObject;
                    logger.debug("Serial: {} => {}", key, zoneTable.get(key));
                    Map device = (Map)zoneTable.get(key);
                    if (discoveryService != null) {
                        discoveryService.unitDiscovered(key, device);
                    } else {
                        logger.warn("Kumo discovery service is null!");
                    }
                }
            }
            // Reached only after every unit is processed.
            updateStatus(ThingStatus.ONLINE);
        } catch (URISyntaxException | KumoCloudCommunicationException | RuntimeException e) {
            logger.error("Error sending request", e);
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR);
        } catch (KumoCloudAuthenticationException e) {
            logger.error("Error sending request", e);
            // A rejected login is reported as a configuration problem, but polling keeps retrying
            // with the same credentials.
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR);
        }
    }

    public void handleCommand(ChannelUID channelUID, Command command) {
        // Every command is ignored, including a refresh of the temperature channel; data changes
        // only through the scheduled poll.
        if("temperature".equals(channelUID.getId())) {
            if(command instanceof RefreshType) {
                // nothing to do; data is polled by the scheduled update task
            }
        }
    }

    public void setDiscoveryService(MitsubishiKumoCloudDiscoveryService mitsubishiKumoCloudDiscoveryService) {
        // Units are passed on from the next poll onward.
        this.discoveryService = mitsubishiKumoCloudDiscoveryService;
    }
}

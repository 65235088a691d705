/*
 * Talks to a Kumo unit over local HTTP and runs a periodic poll. connect reads the refresh
 * interval from the configuration and the address from the Thing properties, then schedules the
 * subclass's updateData to run at once and then repeatedly. Reads and writes go through
 * retrieve_attributes and set_attribute. Each nests the path keys into a JSON object under "c",
 * sends it through make_request and parses the reply, and filter_map then digs the wanted keys out
 * of the reply's "r" object. retrieve_attributes answers both kinds of authentication failure, and
 * set_attribute the API-reported kind, by doubling the poll interval and marking the Thing
 * offline.
 */
package org.openhab.binding.mitsubishikumocloud.internal;

import static org.openhab.binding.mitsubishikumocloud.internal.MitsubishiKumoCloudBindingConstants.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.measure.Unit;
import javax.measure.quantity.Temperature;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.openhab.core.i18n.TimeZoneProvider;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.binding.ConfigStatusThingHandler;
import org.openhab.core.thing.binding.builder.ThingBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MitsubishiKumoCloudBaseHandler} holds the shared logic for talking to a Kumo device:
 * building and sending requests, parsing responses and scheduling periodic updates.
 */
public abstract class MitsubishiKumoCloudBaseHandler extends ConfigStatusThingHandler {

    private final static Logger logger = LoggerFactory.getLogger(MitsubishiKumoCloudDeviceHandler.class);

    protected Unit<Temperature> unitSystem = SIUnits.CELSIUS;
    /**
     * The scheduled poll: startUpdatesTask replaces it and stopUpdateTasks cancels it.
     */
    protected @Nullable Future<?> updatesTask;
    /**
     * Poll interval in seconds; backoffUpdateTask uses twice this value.
     */
    protected int refresh;

    protected final HttpClient httpClient;
    /**
     * Set to true once polling has been slowed by backoffUpdateTask.
     */
    protected boolean backedOff = false;
    protected URL baseURL;

    protected TimeZoneProvider timeZoneProvider;

    public MitsubishiKumoCloudBaseHandler(Thing thing, HttpClient commonHttpClient) {
        super(thing);
        this.httpClient = commonHttpClient;
    }

    /**
     * Run by the scheduler on every poll tick.
     */
    protected abstract void updateData();

    protected void connect() {
        // Cancelling first means that reconnecting never leaves a second poll running next to the
        // new one.
        stopUpdateTasks();
        Map<String, String> properties = getThing().getProperties();

        MitsubishiKumoCloudDeviceConfiguration config = getConfigAs(MitsubishiKumoCloudDeviceConfiguration.class);
        this.refresh = config.refreshInterval;

        try {
            // The address property holds only the host, so the scheme is added here.
            this.baseURL = new URL("http://" + properties.get(PROPERTY_ADDRESS));
            // An initial delay of zero makes the first poll start immediately.
            startUpdatesTask(0);
        } catch (Exception e) {
            // If the URL cannot be built, baseURL still holds whatever it held before, possibly
            // null.
            logger.warn("Could not connect to URL  {}", baseURL, e);
            goOffline(ThingStatusDetail.CONFIGURATION_ERROR, e.getMessage());
        }
    }

    /**
     * Boolean.parseBoolean ignores case. A missing key or any text other than "true" yields false.
     */
    protected boolean getBooleanProperty(String property, Map<String, String> properties) {
        final boolean val;

        if (properties.containsKey(property) && Boolean.parseBoolean(properties.get(property))) {
            val = true;
        } else {
            val = false;
        }
        return val;

    }

    /**
     * The value is parsed as a double and then cast, so "21.7" gives 21. A missing or null value
     * gives defaultValue, and non-numeric text throws NumberFormatException.
     */
    protected int getIntProperty(@NonNull String property, Map<String, String> properties, int defaultValue) {
        final int val;
        String sVal;

        if (properties.containsKey(property)) {
            sVal = properties.get(property);
            if (sVal != null) {
                val = (int) Double.parseDouble(sVal);
            } else {
                val = defaultValue;
            }
        } else {
            val = defaultValue;
        }
        return val;
    }

    /**
     * A 401 status becomes an authentication exception and any other non-200 status a
     * communication exception. Interruption, timeout and execution failures from Jetty are wrapped
     * as communication exceptions.
     */
    private String sendRequest(Request request) throws KumoCloudAuthenticationException, KumoCloudCommunicationException {
        logger.debug("sendRequest: requesting {}", request.getURI());

        try {
            request.timeout(20, TimeUnit.SECONDS);
            request.idleTimeout(30, TimeUnit.SECONDS);
            ContentResponse response = request.send();
            logger.debug("Response code {}", response.getStatus());

            // check returned HTTP code
            if (response.getStatus() == 401) {
                throw new KumoCloudAuthenticationException("Failed to Authenticate");
            } else if (response.getStatus() != 200) {
                throw new KumoCloudCommunicationException(
                        "Error communicating with Kumo Cloud service. Error Code: " + response.getStatus());
            }

            final String content = response.getContentAsString();
            logger.debug("sendRequest: response {}", content);
            return content;
        } catch (InterruptedException | TimeoutException | ExecutionException e) {
            throw new KumoCloudCommunicationException(e);
        }
    }

    /**
     * Sends the JSON body as a PUT and returns the reply body from the first successful attempt.
     * Returns null when every attempt fails or a pause is interrupted. An authentication failure
     * is rethrown at once. Because the loop is a do-while, a retries value of zero or less still
     * makes one attempt.
     */
    @Nullable
    String make_request(String request, int retries) throws KumoCloudAuthenticationException {
        Map<String, String> properties = getThing().getProperties();

        String cryptoSerial = properties.get(PROPERTY_CRYPTO_SERIAL);
        String password = properties.get(PROPERTY_PASSWORD);
        int attempts = 0;

        logger.debug("cryptoSerial={}", cryptoSerial);
        // The token is computed once from the body, the password and the crypto serial, and every
        // attempt reuses it.
        String token = KumoHelper.generateToken(request, password, cryptoSerial);
        String url = "http://" + properties.get(PROPERTY_ADDRESS) + "/api?m=" + token;

        logger.debug("post_data  " + request);
        logger.debug("url {}\n", url);

        do {
            attempts += 1;
            logger.debug("attempt: " + attempts);
            // A fresh request is built for each attempt.
            String[] acceptedTypes = new String[] { "application/json", "text/plain", "*/*" };
            Request r = httpClient.newRequest(url).method("PUT").accept(acceptedTypes).header(HttpHeader.USER_AGENT, "0")
                    .content(new StringContentProvider(request), "application/json");
            try {
                return sendRequest(r);
            } catch (KumoCloudAuthenticationException e) {
                // authentication is probably broken, don't bother retrying
                logger.warn("Authentication Failure, backing off: " + e.getMessage(), e);
                throw e;
            } catch (KumoCloudCommunicationException e) {
                logger.warn("Communication Failure: " + e.getMessage(), e);
                try {
                    // No pause after the final attempt. An interrupted pause is logged, the
                    // interrupt is kept and no further attempt is made.
                    if (attempts != retries) {
                        Thread.sleep(500);
                    }
                } catch (InterruptedException interruptedException) {
                    logger.warn("our nap was interrupted.", interruptedException);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } while (attempts < retries);

        return null;
    }

    /**
     * Steps into "r" and then into each path key, throwing RuntimeException if any step is not a
     * map. With needed keys, only those present with non-null values are copied. Otherwise the
     * innermost map itself is returned. Example: {"r":{"a":{"b":{"x":1,"y":2}}}} with path [a,b]
     * and needed [x,z] gives {x=1}.
     */
    @NonNull
    Map<String, Object> filter_map(Map<String, Object> map, String[] query_path, @Nullable String[] needed) {

        logger.debug("filter_map {}", map);

        Object value = map.get("r");

        if (value instanceof Map) {
            map = ((Map<String, Object>) value);
        } else {
            logger.warn("Unexpected type for \"r\": " + (value == null ? null : value.getClass()));
            throw new RuntimeException("Unexpected type for \"r\": " + (value == null ? null : value.getClass()));
        }

        for (String s : query_path) {
            value = map.get(s);
            if (value instanceof Map) {
                map = ((Map<String, Object>) value);
            } else {
                logger.warn("Unexpected type for \"r\": " + (value == null ? null : value.getClass()));
                throw new RuntimeException("Unexpected type for \"r\": " + (value == null ? null : value.getClass()));
            }
        }

        Map<String, Object> m = new HashMap<>();
        if (needed != null && needed.length > 0) {
            for (String n : needed) {
                if (n != null) {
                    Object val = map.get(n);
                    if (val != null) {
                        m.put(n, val);
                    }
                }
            }
        } else {
            m = map;
        }

        logger.debug("filter map complete: {}", m);

        return m;
    }

    @Nullable
    Map<String, Object> retrieve_attributes(String[] query_path, String[] needed)
            throws KumoCloudAuthenticationException, KumoCloudCommunicationException {
        // Path [a,b] produces {"c":{"a":{"b":{}}}}: four opening braces, closed by path length
        // plus two.
        StringBuilder base_query = new StringBuilder();
        base_query.append("{\"c\":{");
        for (String item : query_path) {
            base_query.append("\"" + item + "\":{");
        }
        base_query.append(StringUtils.repeat("}", query_path.length + 2));

        String json = base_query.toString();
        String response;
        try {
            // Up to three attempts.
            response = make_request(json, 3);
        } catch (KumoCloudAuthenticationException e) {
            logger.warn("backing off after authentication failure");
            backoffUpdateTask();
            goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Authentication failure.");
            return null;
        }
        // Null means every attempt failed.
        if (response == null) {
            goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Request unsuccessful.");
            return null;
        }
        logger.trace("response: " + response);

        // LONG_OR_DOUBLE makes whole numbers come back as Long and fractions as Double, instead of
        // every number being a Double.
        Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
        Map<String, Object> m = gson.fromJson(response, HashMap.class);
        logger.debug("parsed result: " + m);

        // The device authentication error backs off and returns null. Any other API error marks
        // the Thing offline and throws.
        if (m != null && m.containsKey(API_ERROR)) {
            String err = (String) m.get(API_ERROR);
            logger.warn("Kumo API error: " + err);
            if (DEVICE_AUTHENTICATION_ERROR.equals(err)) {
                logger.warn("backing off after authentication failure");
                backoffUpdateTask();
                goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Authentication failure.");
                return null;
            }
            goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "API Error: " + err);
            throw new KumoCloudCommunicationException("Unknown error: " + err);
        }
        // Without needed keys, the whole parsed reply is returned, including its "r" wrapper.
        if (needed != null && needed.length > 0) {
            m = Validate.notNull(filter_map(Validate.notNull(m), query_path, needed));
        }
        return m;
    }

    @Nullable
    Map<String, Object> set_attribute(String[] query_path, String key, Object value)
            throws KumoCloudAuthenticationException, KumoCloudCommunicationException {
        // Path [a], key "k" and value "on" produce {"c":{"a":{"k":"on"}}}. A number such as 22 is
        // written unquoted as "k":22.
        StringBuilder base_query = new StringBuilder();
        base_query.append("{\"c\":{");
        for (String item : query_path) {
            base_query.append("\"" + item + "\":{");
        }

        if (value instanceof String) {
            base_query.append("\"" + key + "\":\"" + value + "\"");
        } else {
            base_query.append("\"" + key + "\":" + value);
        }

        base_query.append(StringUtils.repeat("}", query_path.length + 2));

        String json = base_query.toString();
        // An authentication exception from make_request propagates out of this method, unlike in
        // retrieve_attributes.
        String response = make_request(json, 3);
        if (response == null) {
            goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Request unsuccessful.");
            return null;
        }

        // Default Gson settings, so every number in this reply comes back as a Double.
        Gson gson = new GsonBuilder().create();
        Map<String, Object> m = gson.fromJson(response, HashMap.class);

        if (m != null) {
            if (m.containsKey(API_ERROR)) {
                String err = (String) m.get(API_ERROR);
                logger.warn("Kumo API error: " + err);
                if (!DEVICE_AUTHENTICATION_ERROR.equals(err)) {
                    goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "API Error: " + err);
                    throw new KumoCloudCommunicationException("Unknown error: " + err);
                }
                logger.warn("backing off after authentication failure");
                backoffUpdateTask();
                goOffline(ThingStatusDetail.COMMUNICATION_ERROR, "Authentication failure.");
                return null;
            }
        }
        // An empty needed array returns the whole map found at the path. If the reply lacks that
        // path, filter_map throws.
        m = Validate.notNull(filter_map(Validate.notNull(m), query_path, new String[] {}));

        return m;
    }

    @Override
    public void initialize() {
        connect();
    }

    @Override
    public void dispose() {
        stopUpdateTasks();
    }

    /**
     * Cancels scheduled tasks and restarts it with a already set time interval in refresh
     *
     * @param initialDelay
     */
    protected synchronized void startUpdatesTask(int initialDelay) {
        startUpdatesTask(initialDelay, this.refresh);
    }

    /**
     * Cancels scheduled tasks and restarts it with a new scheme
     *
     * @param initialDelay
     * @param ongoingDelay
     */
    protected synchronized void startUpdatesTask(int initialDelay, int ongoingDelay) {
        stopUpdateTasks();
        // Fixed delay: each run starts ongoingDelay seconds after the previous one finishes.
        this.updatesTask = scheduler.scheduleWithFixedDelay(this::updateData, initialDelay, ongoingDelay,
                TimeUnit.SECONDS);
    }

    /**
     * Cancels updates
     */
    protected void stopUpdateTasks() {
        Future<?> lUpdatesTask = this.updatesTask;
        if (isFutureValid(lUpdatesTask)) {
            // Passing false lets an updateData call that is already running finish instead of
            // interrupting it.
            lUpdatesTask.cancel(false);
        }
    }

    private boolean isFutureValid(@Nullable Future<?> future) {
        // A null or already cancelled future has nothing left to cancel.
        if (future != null && !future.isCancelled()) {
            return true;
        }
        return false;
    }

    protected void goOnline() {
        // Updating only on change avoids repeating the same status.
        if (getThing().getStatus() != ThingStatus.ONLINE) {
            updateStatus(ThingStatus.ONLINE);
        }
    }

    protected void goOffline(ThingStatusDetail detail, String reason) {
        // When the Thing is already offline, a new reason and detail are not recorded.
        if (getThing().getStatus() != ThingStatus.OFFLINE) {
            logger.warn("going offline because: " + reason);
            updateStatus(ThingStatus.OFFLINE, detail, reason);
        }
    }

    /**
     * With refresh 30, the next poll comes after 60 seconds and then every 60 seconds. Because the
     * delay is always computed from refresh, repeated backoffs do not compound.
     */
    void backoffUpdateTask() {
        stopUpdateTasks();
        backedOff = true;
        startUpdatesTask(refresh * 2, refresh * 2);
    }

    void updateAddress(String address) {
        // The trimmed address is what connect reads the next time it builds the URL.
        ThingBuilder tb = editThing();
        tb.withProperty(PROPERTY_ADDRESS, address.trim());
        updateThing(tb.build());
    }

}

/*
 * Talks to a heating hub over HTTP, either on the local network or through a vendor cloud, and
 * feeds what it reads into this bridge thing and its paired child handlers. With an empty sn the
 * bridge acts as a cloud account: it lists the account's devices, fetches their auth registers and
 * reports hubs for discovery. With an sn it polls the hub on a scheduled job that sends any queued
 * command, or else runs GetDevices and then SyncValues, whose responses update the cached values
 * in devices and push changes through DataMapper objects to the handlers in pairedDevices. Each
 * request's parseResponse or handleFailure decides the next step, usually by rescheduling through
 * syncHubAfter. Register writes gather in pendingSetRegs and commands in pendingCommands, both
 * guarded by the pendingCommands lock, and are sent before the next poll.
 */
package org.openhab.binding.wundasmart.internal.handler;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.http.HttpStatus;
import org.openhab.binding.wundasmart.internal.WundaSmartBindingConstants;
import org.openhab.binding.wundasmart.internal.WundaSmartHandlerFactory;
import org.openhab.binding.wundasmart.internal.api.ApiCloudDevicelist;
import org.openhab.binding.wundasmart.internal.api.ApiCloudGetRegister;
import org.openhab.binding.wundasmart.internal.api.ApiCloudLogin;
import org.openhab.binding.wundasmart.internal.api.ApiCommand;
import org.openhab.binding.wundasmart.internal.api.ApiGetDevices;
import org.openhab.binding.wundasmart.internal.api.ApiSession;
import org.openhab.binding.wundasmart.internal.api.ApiSyncValues;
import org.openhab.binding.wundasmart.internal.config.WundaSmartBridgeConfiguration;
import org.openhab.binding.wundasmart.internal.datamap.ChanPropBigDecimal;
import org.openhab.binding.wundasmart.internal.datamap.ConfigBigDecimal;
import org.openhab.binding.wundasmart.internal.datamap.ConfigBitset;
import org.openhab.binding.wundasmart.internal.datamap.ConfigMapper;
import org.openhab.binding.wundasmart.internal.datamap.ConfigString;
import org.openhab.binding.wundasmart.internal.datamap.DataMapBitsetToChannels;
import org.openhab.binding.wundasmart.internal.datamap.DataMapDateTime;
import org.openhab.binding.wundasmart.internal.datamap.DataMapDecimal;
import org.openhab.binding.wundasmart.internal.datamap.DataMapIgnore;
import org.openhab.binding.wundasmart.internal.datamap.DataMapQuantity;
import org.openhab.binding.wundasmart.internal.datamap.DataMapScheduleToChannels;
import org.openhab.binding.wundasmart.internal.datamap.DataMapString;
import org.openhab.binding.wundasmart.internal.datamap.DataMapSwitch;
import org.openhab.binding.wundasmart.internal.datamap.DataMapper;
import org.openhab.binding.wundasmart.internal.discovery.WundaSmartDeviceDiscoveryService;
import org.openhab.binding.wundasmart.internal.util.AttributeParser;
import org.openhab.binding.wundasmart.internal.util.SyncValuesParser;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.config.discovery.DiscoveryService;
import org.openhab.core.library.unit.SIUnits;
import org.openhab.core.library.unit.Units;
import org.openhab.core.thing.Bridge;
import org.openhab.core.thing.ChannelUID;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingStatusDetail;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.binding.BaseBridgeHandler;
import org.openhab.core.thing.type.ThingType;
import org.openhab.core.types.Command;
import org.openhab.core.types.RefreshType;
import org.openhab.core.types.State;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link WundaSmartBridgeHandler} is responsible for communicating with the
 * WundaSmart hub or cloud.
 * It parses device lists and sync values into a thing and its children.
 */
@NonNullByDefault
public final class WundaSmartBridgeHandler extends BaseBridgeHandler implements WundaSmartHandler {

    /**
     * Hubs with a non-empty sn, keyed by that sn. A hub is added in thingUpdated and removed again
     * when its sn changes or in dispose.
     */
    public static final Map<String, WundaSmartBridgeHandler> knownHubs = new ConcurrentHashMap<>();

    /**
     * Built once by an instance initializer of an anonymous HashMap subclass, then wrapped
     * read-only. Entries are keyed by dataName, so if two mappers ever shared a dataName the later
     * one in the array would replace the earlier. The comment groups show how each name is meant
     * to be treated: register names that map to configuration parameters, names that map to
     * channels, and the four Channel_N switch names.
     */
    private final static Map<String, ? extends DataMapper> DATA_MAPPINGS_BY_DATANAME = Collections
            .unmodifiableMap(new HashMap<String, DataMapper>() {
                // The anonymous map subclass inherits Serializable from HashMap, so it declares
                // its own serialVersionUID.
                private static final long serialVersionUID = 1L;
                {
                    // Each mapper is stored under its own dataName. Channel_1 to Channel_4 get
                    // separate Switch entries so that those names can be looked up on their own,
                    // apart from the hs_zones mapper that lists them.
                    for (DataMapper defn : new DataMapper[] {
                            // config settings
                            new DataMapIgnore("auth_root"), new DataMapIgnore("auth_admin"),
                            new DataMapIgnore("auth_user"), new DataMapIgnore("device_name"),
                            new DataMapIgnore("device_type"), new DataMapIgnore("hw_app_cfg"),
                            new DataMapIgnore("pic"), new DataMapIgnore("power_state"), new DataMapIgnore("setup"),
                            new DataMapIgnore("device_sn"),

                            new ConfigString("accesslevel"), new ConfigString("alarm_ipconflict"),
                            new ConfigString("alarm_sdcard"), new ConfigString("device_hard_version"),
                            new ConfigString("device_soft_version"), new ConfigString("eth_dhcp"),
                            new ConfigString("eth_dns"), new ConfigString("eth_dns_ro"), new ConfigString("eth_gate"),
                            new ConfigString("eth_gate_ro"), new ConfigString("eth_iface"), new ConfigString("eth_ip"),
                            new ConfigString("eth_ip_ro"), new ConfigString("eth_mac"), new ConfigString("eth_mask"),
                            new ConfigString("eth_mask_ro"), new ConfigBigDecimal("hs_ch4_config"),
                            new ConfigString("hs_channel"), new ConfigBigDecimal("hw_mode"),
                            new ConfigString("localtimezone"), new ConfigString("log"), new ConfigString("opt"),
                            new ConfigString("prod_sn"), new ConfigBitset("relays"), new ConfigString("rf_update"),
                            new ConfigString("rf_vid"), new ConfigString("rtc_correction"), new ConfigString("ssid"),
                            new ConfigBigDecimal("trv_alg"), new ConfigBigDecimal("trv_calib_day"),
                            new ConfigBigDecimal("trv_calib_hour"), new ConfigBigDecimal("trv_mode"),
                            new ConfigBigDecimal("trv_moth"), new ConfigString("update_wifi"),

                            // channel data
                            new DataMapDecimal("alarm", "system"), new DataMapDecimal("bkp_s", "backup"),
                            new DataMapDateTime("bkp_l", "backup"), new DataMapDateTime("bkp_n", "backup"),
                            new DataMapString("device_location", "system"), new DataMapDateTime("datetime", "system"),
                            new DataMapQuantity("es_max_time", "system", Units.MINUTE),
                            new DataMapSwitch("holiday_en", "holiday"), new DataMapDateTime("holiday_start", "holiday"),
                            new DataMapDateTime("holiday_stop", "holiday"), new DataMapString("hs_bb1", "boost_1"),
                            new DataMapSwitch("hs_bb1_enable", "boost_1"),
                            new DataMapQuantity("hs_bb1_settime", "boost_1", Units.MINUTE),
                            new DataMapString("hs_bb2", "boost_2"), new DataMapSwitch("hs_bb2_enable", "boost_2"),
                            new DataMapQuantity("hs_bb2_settime", "boost_2", Units.MINUTE),
                            new DataMapBitsetToChannels("hs_zones", "system", "Channel_1", "Channel_2", "Channel_3",
                                    "Channel_4"),
                            new DataMapDecimal("hw_boost_state", "hot_water"),
                            new DataMapQuantity("hw_ext_temp", "hot_water", SIUnits.CELSIUS),
                            new DataMapQuantity("hw_hist", "hot_water", SIUnits.CELSIUS),
                            new DataMapSwitch("hw_mode_state", "hot_water"), new DataMapDateTime("hw_ntime", "hot_water"),
                            new DataMapScheduleToChannels("hw_prog", "schedule", "monday", "tuesday", "wednesday",
                                    "thursday", "friday", "saturday", "sunday"),
                            new DataMapQuantity("hw_sp", "hot_water", SIUnits.CELSIUS),
                            new DataMapQuantity("loc_time_exp", "system", Units.SECOND),
                            new DataMapDecimal("mode", "system"), new DataMapDecimal("mode_state", "system"),
                            new DataMapQuantity("mod_ch_sp", "opentherm", SIUnits.CELSIUS),
                            new DataMapQuantity("mod_del_ch", "opentherm", SIUnits.CELSIUS),
                            new DataMapQuantity("mod_del_room", "opentherm", SIUnits.CELSIUS),
                            new DataMapDecimal("mod_en", "opentherm"), new DataMapDecimal("ot_comm", "opentherm"),
                            new DataMapQuantity("ot_ch_sp", "opentherm", SIUnits.CELSIUS),
                            new ChanPropBigDecimal("ot_ch_max_sp", "opentherm", "ot_max_ch_sp", "max"),
                            new ChanPropBigDecimal("ot_ch_min_sp", "opentherm", "ot_max_ch_sp", "min"),
                            new DataMapQuantity("ot_ch_wp", "opentherm", Units.BAR),
                            new DataMapQuantity("ot_dhwt", "opentherm", SIUnits.CELSIUS),
                            new DataMapQuantity("ot_dhw_fr", "opentherm", Units.LITRE_PER_MINUTE),
                            new ChanPropBigDecimal("ot_dhw_max_sp", "opentherm", "ot_dhw_sp", "max"),
                            new ChanPropBigDecimal("ot_dhw_min_sp", "opentherm", "ot_dhw_sp", "min"),
                            new DataMapQuantity("ot_dhw_sp", "opentherm", SIUnits.CELSIUS),
                            new DataMapDecimal("ot_fault_flags", "opentherm"),
                            new DataMapQuantity("ot_fwt", "opentherm", SIUnits.CELSIUS),
                            new DataMapQuantity("ot_max_bc", "opentherm", Units.KILOWATT_HOUR),
                            new DataMapQuantity("ot_max_ch_sp", "opentherm", SIUnits.CELSIUS),
                            new DataMapQuantity("ot_max_rml", "opentherm", Units.PERCENT),
                            new DataMapQuantity("ot_min_ml", "opentherm", Units.PERCENT),
                            new DataMapQuantity("ot_outt", "opentherm", SIUnits.CELSIUS),
                            new DataMapQuantity("ot_rmod", "opentherm", Units.PERCENT),
                            new DataMapDecimal("ot_rp", "opentherm"), new DataMapDecimal("ot_slave_cfg", "opentherm"),
                            new DataMapDecimal("ot_status", "opentherm"),
                            new DataMapQuantity("pump_toff", "system", Units.MINUTE),
                            new DataMapQuantity("pump_ton", "system", Units.MINUTE),
                            new DataMapDecimal("remote_server_status", "system"), new DataMapDecimal("rf_offset", "rf"),
                            new DataMapDecimal("rf_power", "rf"), new DataMapDecimal("rf_status", "rf"),
                            new DataMapQuantity("room_hist", "system", SIUnits.CELSIUS),
                            new DataMapQuantity("rssi", "system", Units.DECIBEL_MILLIWATTS),
                            new DataMapDecimal("sq_cd", "unknown"), new DataMapDecimal("sq_pd", "unknown"),
                            new DataMapDecimal("sq_total", "unknown"),
                            new DataMapQuantity("temp_no_frost", "system", SIUnits.CELSIUS),
                            new DataMapQuantity("wnd_hist", "window", SIUnits.CELSIUS),
                            new DataMapQuantity("wnd_time", "window", Units.MINUTE),
                            new DataMapQuantity("zaw4d_tzad", "system", SIUnits.CELSIUS),

                            // calculated channels
                            new DataMapSwitch("Channel_1", "system"), new DataMapSwitch("Channel_2", "system"),
                            new DataMapSwitch("Channel_3", "system"), new DataMapSwitch("Channel_4", "system") })
                        put(defn.dataName, defn);
                };
            });
    /**
     * Reverse index from the internal names used by channels and configuration to the same
     * mappers. handleCommand and updateConfigurationInternal use it to turn a channel id or config
     * key back into a hub register name.
     */
    private final static Map<String, ? extends DataMapper> DATA_MAPPINGS_BY_INTERNAL = Collections
            .unmodifiableMap(new HashMap<String, DataMapper>() {
                // Needed for the same reason as in the forward map: the anonymous subclass is
                // Serializable.
                private static final long serialVersionUID = 1L;
                {
                    // DataMapper.reverseMap reads DATA_MAPPINGS_BY_DATANAME while this map is
                    // being built. Static fields initialise in textual order, so this declaration
                    // has to stay below the forward map, or the forward map would still be null
                    // here.
                    DataMapper.reverseMap(DATA_MAPPINGS_BY_DATANAME, this);
                };
            });

    // time between fast successive requests to the hub in msec
    private static final long SYNC_RETRY_INTERVAL = 500;

    // time before listing cloud devices again in msec
    private static final long CLOUD_RETRY_INTERVAL = 10000;
    /**
     * Used only after an HTTP 429 reply, which backs off for a minute instead of the usual ten
     * seconds.
     */
    private static final long CLOUD_RETRY_INTERVAL_LONG = 60000;

    // The delay before the first poll in msec
    private static final long SYNC_START_DELAY = 500;

    // Delay before polling after setting register(s) in msec
    private static final long SETREG_HOLDOFF_DELAY = 500;

    private final Logger logger = LoggerFactory.getLogger(WundaSmartBridgeHandler.class);
    /**
     * Supplies the shared HTTP client, the bundle context used to register discovery, and thing
     * type lookups for discovery labels.
     */
    private final WundaSmartHandlerFactory factory;

    // polling job
    private @Nullable ScheduledFuture<?> syncJob = null;

    // configuration
    private WundaSmartBridgeConfiguration configuration = new WundaSmartBridgeConfiguration();

    // This thing offers discovery service for all devices.
    public WundaSmartDeviceDiscoveryService discoveryService = new WundaSmartDeviceDiscoveryService();
    /**
     * Set in initialize and unregistered in dispose, so the discovery service exists only while
     * the handler is active.
     */
    private @Nullable ServiceRegistration<?> serviceRegistration = null;
    /**
     * Carries the address and credentials for every request. thingUpdated replaces it whenever an
     * auth-related setting changes; requests created after that use the new session.
     */
    private ApiSession apiSession;
    /**
     * Looked up by company in CLOUD_BASE_URL. It stays empty when the company has no entry, and
     * the session is then built with an empty cloud URL.
     */
    private String cloudBaseURL = "";

    // child IDs start from this value.
    private static final int sensorStartId = 1;

    // Room IDs start from this value, learned from the first ROOM device.
    private int roomStartId = 0;

    // maps of device ids to their devices in this hub
    private final ConcurrentMap<String, WundaSmartHandler> pairedDevices = new ConcurrentHashMap<>();
    /**
     * Last raw attribute values seen for each hub id, including its id, type and sn. Changes are
     * found by comparing new values against this cache, so removing a device entry or one of its
     * keys makes the next poll treat those values as new and push them to channels again.
     */
    private final ConcurrentMap<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    // commands waiting to be sent
    private final LinkedList<String> pendingCommands = new LinkedList<>();

    // setReg requests that we accumulate and invoke on demand
    private final Map<String, String> pendingSetRegs = new HashMap<>();

    // retries before waiting for next poll interval in integers
    private int syncRetriesRemaining = 0;

    /**
     * Constructor from base class
     *
     * @param bridge
     *            from the base class
     * @param factory
     *            for building Api instances during runtime.
     */
    public WundaSmartBridgeHandler(Bridge bridge, WundaSmartHandlerFactory factory) {
        // The base class keeps the bridge as the handled thing; no configuration is read until
        // initialize.
        super(bridge);
        this.factory = factory;
        // Gives the session field a value with empty address and credentials so it is never null.
        // thingUpdated replaces it as soon as the configured auth settings differ from the
        // defaults held in configuration.
        apiSession = new ApiSession("", factory.httpClientFactory.getCommonHttpClient(), "", "", "", "", "", "");
    }

    /**
     * A bridge with a hub sn pairs with its own record in the hub's device list through this key.
     * When no sn is configured the key is null, and startDeviceHandling and stopDeviceHandling
     * then do nothing.
     */
    @Override
    public @Nullable String getPairedDeviceKey() {
        return (String) thing.getConfiguration().get("sn");
    }

    /**
     * The discovery service is registered before the configuration is applied, so the cloud or hub
     * sync that thingUpdated may start can already report results to it.
     */
    @Override
    public void initialize() {
        logger.trace("{} Handler initialized.", thing.getUID().getId());
        serviceRegistration = factory.getBundleContext().registerService(DiscoveryService.class.getName(),
                discoveryService, new Hashtable<String, Object>());
        // At this point configuration still holds the defaults, so thingUpdated compares the
        // stored settings against those defaults to decide whether to build a session and start
        // syncing.
        thingUpdated(thing);
    }

    /**
     * Teardown stops polling first, then drops the cached device values, the hub registration and
     * the discovery service.
     */
    @Override
    public void dispose() {
        logger.trace("{} Handler disposed.", thing.getUID().getId());
        // cancel(false) does not interrupt a sync that is already running; it only prevents later
        // runs.
        syncStop();
        devices.clear();
        // Only hubs with an sn were put into knownHubs and paired with themselves in thingUpdated,
        // so only they are undone here.
        if (!configuration.sn.isEmpty()) {
            // Stopping passes a delay of -1 to deviceRefresh, which clears this hub's cached
            // values without scheduling another sync.
            stopDeviceHandling(this);
            knownHubs.remove(configuration.sn);
        }
        final ServiceRegistration<?> sr = serviceRegistration;
        if (sr != null) {
            sr.unregister();
        }
        super.dispose();
    }

    /**
     * Runs on configuration changes from the framework, from initialize, and from
     * wsUpdateConfiguration and CloudGetDevice. Only changes to the address or auth settings
     * rebuild the session and restart syncing. Other settings, such as pollInterval, take effect
     * the next time syncHubAfter schedules the job.
     */
    @Override
    public void thingUpdated(Thing thing) {
        logger.trace("{} Thing updated.", thing.getUID().getId());
        // The thing has to be replaced before getConfigAs, because getConfigAs reads the
        // configuration of the current thing.
        this.thing = thing;
        final WundaSmartBridgeConfiguration newConfig = getConfigAs(WundaSmartBridgeConfiguration.class);
        // Compares every field the session is built from, plus company, which selects the cloud
        // URL. A change to any of them needs a new ApiSession.
        final boolean haveAuthChanges = (!newConfig.sn.equals(configuration.sn)
                || !newConfig.eth_ip_ro.equals(configuration.eth_ip_ro)
                || !newConfig.company.equals(configuration.company)
                || !newConfig.cloud_user.equals(configuration.cloud_user)
                || !newConfig.cloud_password.equals(configuration.cloud_password)
                || !newConfig.cloudId.equals(configuration.cloudId)
                || !newConfig.authToken.equals(configuration.authToken));
        // A changed sn no longer names this hub, nor pairs it with its own values.
        if (!newConfig.sn.equals(configuration.sn)) {
            // The two-argument remove only deletes the entry if it still points at this handler,
            // so a different handler that has since claimed the old sn keeps its entry.
            knownHubs.remove(configuration.sn, this);
            pairedDevices.remove(configuration.sn, this);
        }
        // Must be assigned before the branches below, because startDeviceHandling and the sync
        // methods read configuration.id, sn and pollInterval from the field.
        configuration = newConfig;
        if (haveAuthChanges) {
            // A company that is not in the map yields null, which becomes an empty base URL.
            final String url = WundaSmartBindingConstants.CLOUD_BASE_URL.get(newConfig.company);
            cloudBaseURL = url != null ? url : "";
            apiSession = new ApiSession(newConfig.sn, factory.httpClientFactory.getCommonHttpClient(),
                    newConfig.eth_ip_ro, cloudBaseURL, newConfig.cloud_user, newConfig.cloud_password,
                    newConfig.cloudId, newConfig.authToken);
            // Without an sn the bridge is a cloud account with no hub of its own, so it goes
            // online at once and starts listing cloud devices.
            if (newConfig.sn.isEmpty()) {
                updateStatus(ThingStatus.ONLINE);
                syncHubAfter(0);
            } else {
                // A hub stays offline until its first successful GetDevices response sets it
                // online.
                updateStatus(ThingStatus.OFFLINE);
                knownHubs.put(newConfig.sn, this);
                // Fills the budget of fast retries that syncFailure spends on slow or unreachable
                // responses.
                syncRetriesRemaining = newConfig.maxPollRetries;
                // Pairs the bridge with its own sn so that values in the hub's own device record
                // reach this handler. Through deviceRefresh it also schedules the first poll after
                // SYNC_START_DELAY, provided the configuration has an id.
                startDeviceHandling(this);
            }
        }
    }

    /**
     * Returns the object itself, so callers see later replacements only by calling again.
     */
    public WundaSmartBridgeConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    protected void updateStatus(ThingStatus status, ThingStatusDetail statusDetail, @Nullable String description) {
        // All three updateStatus overloads end here, so every status change is traced with its
        // detail and description.
        logger.trace("{} set Thing status {}, {}, {}", thing.getUID().getId(), status, statusDetail, description);
        super.updateStatus(status, statusDetail, description);
    }

    @Override
    protected void updateStatus(ThingStatus status, ThingStatusDetail statusDetail) {
        // Passes a null description so the call goes through the logging overload.
        updateStatus(status, statusDetail, null);
    }

    @Override
    protected void updateStatus(ThingStatus status) {
        // A plain status change is recorded with detail NONE and no description.
        updateStatus(status, ThingStatusDetail.NONE, null);
    }

    /**
     * REFRESH on any channel refreshes the whole hub. Any other command is turned into a register
     * write for the hub's own device id.
     */
    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        if (command instanceof RefreshType) {
            // Dropping the hub's cached record makes every reported value compare as changed, so
            // the next GetDevices and SyncValues push all of them to the channels.
            if (!configuration.id.isEmpty()) {
                devices.remove(configuration.id);
            }
            syncHubAfter(0);
        } else {
            logger.trace("{}: Command: {} {}", channelUID, command.getClass().getSimpleName(), command);
            if (!configuration.id.isEmpty()) {
                // The channel id is the internal name used by the reverse index. Commands on
                // channels with no mapping are dropped without a log. For example, a command on
                // the channel whose mapping has dataName hw_sp becomes a set-register entry
                // id@hw_sp carrying the text that fromType produces.
                final DataMapper defn = wsGetDataMappingByInternal(channelUID.getId());
                if (defn != null) {
                    setRegister(configuration.id, defn.dataName, defn.fromType(channelUID, command));
                }
            }
        }
    }

    /**
     * Start managing a given child in the next sync
     *
     * @param deviceHandler
     *            to start managing
     */
    public void startDeviceHandling(WundaSmartHandler deviceHandler) {
        // Child handlers that have no key cannot be matched against hub data and are not recorded.
        final String key = deviceHandler.getPairedDeviceKey();
        if (key != null) {
            logger.trace("{}: start handling {}", configuration.id, key);
            // put replaces any handler already stored under the same key, so the most recent
            // handler for an sn or room id is the one that gets updates.
            pairedDevices.put(key, deviceHandler);
            // Clears the child's cached values and schedules a sync after SYNC_START_DELAY, so the
            // new handler receives every current value rather than only later changes.
            deviceRefresh(deviceHandler, SYNC_START_DELAY);
        }
    }

    /**
     * Stop managing a given child in the next sync
     *
     * @param deviceHandler
     *            to stop managing
     */
    public void stopDeviceHandling(WundaSmartHandler deviceHandler) {
        final String key = deviceHandler.getPairedDeviceKey();
        if (key != null) {
            logger.trace("{}: stop handling {}", configuration.id, key);
            // Handlers with no key were never added, so removing by key is enough.
            pairedDevices.remove(key);
            // A negative delay makes deviceRefresh skip scheduling; the cache is still cleared, so
            // whatever is paired with the device next gets full values.
            deviceRefresh(deviceHandler, -1);
        }
    }

    /**
     * Request an asynchronous refresh of given device handler and its siblings
     *
     * @param deviceHandler
     *            to refresh
     */
    public void deviceRefresh(WundaSmartHandler deviceHandler, long delay) {
        // The id is the hub's device number as stored in the child's configuration. Without one
        // there is no cached entry to clear, and no sync is scheduled either.
        final String id = (String) deviceHandler.wsGetThing().getConfiguration().get("id");
        if (id != null) {
            // Removing the entry makes the next GetDevices rebuild it from scratch, so every value
            // of that device is treated as new.
            devices.remove(id);
            // Zero schedules an immediate sync; negative values only clear the cache.
            if (delay >= 0) {
                syncHubAfter(delay);
            }
        }
    }

    /**
     * Queue a command for sending to the hub in next sync.
     *
     * @param command
     *            command to queue
     */
    private void queueCommand(String command) {
        // Callers must hold the pendingCommands lock, as bitChange does. Register writes gathered
        // before this command are turned into one set-register command and queued first, so the
        // hub receives writes and commands in the order they were requested.
        if (!pendingSetRegs.isEmpty()) {
            pendingCommands.add(ApiCommand.setRegister(pendingSetRegs));
            pendingSetRegs.clear();
        }
        pendingCommands.add(command);
    }

    /**
     * Peek the next command to be sent
     *
     * @return ptr to command, or null if no commands in queue
     */
    private @Nullable String nextCommand() {
        // The head is only peeked, not removed. A command whose request fails stays queued and is
        // sent again on the next sync; GenericCommand removes it only after a response.
        String command = null;
        synchronized (pendingCommands) {
            command = pendingCommands.peek();
            // With no queued command, accumulated register writes are packed into a single
            // set-register command. They are queued as well, so that one dequeue path serves both
            // kinds of command.
            if (command == null && !pendingSetRegs.isEmpty()) {
                command = ApiCommand.setRegister(pendingSetRegs);
                pendingSetRegs.clear();
                pendingCommands.add(command);
            }
        }
        return command;
    }

    /**
     * Dequeue the given command, the most recently peeked one, while it is still the head: a
     * command sent again by a sync that started while it was in flight is dequeued only once.
     */
    private void dequeueCommand(String command) {
        // String equality is used because a retried command has the same text. Once the head has
        // moved on, a second response for the same command leaves the queue untouched.
        synchronized (pendingCommands) {
            if (command.equals(pendingCommands.peek())) {
                pendingCommands.remove();
            }
        }
    }

    /**
     * Flag a value to be updated in next sync
     *
     * @param id
     *            of the affected device
     * @param name
     *            of the data point
     */
    private void requireUpdate(String id, String name) {
        // Removing just this data point from the cache means the next poll pushes the hub's
        // reported value to the channel even if it matches the value cached before the write.
        final Map<String, String> device = devices.get(id);
        if (device != null) {
            device.remove(name);
        }
    }

    /**
     * Send command to modify a bit in a bitset
     *
     * @param bitset
     *            raw data point containing a bitset
     * @param roomId
     *            of the thing that wants to change the bit
     * @param enable
     *            true if bit should be set, otherwise false
     */
    public void bitChange(String bitset, String roomId, boolean enable) {
        // Without a hub id there is no device to address, so the request is ignored.
        if (!configuration.id.isEmpty()) {
            try {
                // The bit index is the room's offset from the first room id. For example, with
                // roomStartId 120 and roomId "122", i is 2 and the mask is 4. Before any ROOM
                // device has been seen roomStartId is 0, so the room id itself is used as the
                // index. Java uses only the low five bits of a shift count, so an offset of 32
                // gives the same mask as 0.
                final int i = Integer.valueOf(roomId) - roomStartId;

                // Send as a command rather than a set register
                synchronized (pendingCommands) {
                    // queueCommand requires this lock, and the command is queued after any pending
                    // register writes.
                    queueCommand(ApiCommand.bitchange(configuration.id, bitset, 1 << i, enable));
                }

                // Flag affected data point to update ASAP
                requireUpdate(configuration.id, bitset);

                // Send command very soon
                syncHubAfter(0);

            } catch (final NumberFormatException e) {
                // Reached when roomId is not a decimal integer; nothing is queued and no sync is
                // scheduled.
                logger.warn("{}: unexpected value {} for room id", configuration.sn, roomId);
            }
        }
    }

    /**
     * Send command to set a data point.
     *
     * @param id
     *            of the affected device
     * @param name
     * @param value
     */
    public void setRegister(String id, String name, String value) {
        // Writes are not sent here. They are gathered and flushed by nextCommand or queueCommand.
        logger.debug("{} id={} name={} value={}", thing.getUID().getId(), id, name, value);
        synchronized (pendingCommands) {
            // The key combines device id and register name, so repeated writes to one register
            // before a flush keep only the last value. For example, setting "0", "hw_sp" to 55 and
            // then to 60 leaves one entry, 0@hw_sp=60.
            pendingSetRegs.put(id + "@" + name, value);
            requireUpdate(id, name);
        }
        // Each call restarts the delay, so a burst of writes that arrive within half a second of
        // each other go out together in one command.
        syncHubAfter(SETREG_HOLDOFF_DELAY);
    }

    /**
     * Cancel tasks from syncHubAfter().
     */
    private void syncStop() {
        // Uses the same monitor as syncHubAfter, so stopping and rescheduling cannot interleave
        // and leave a second job running.
        synchronized (this) {
            final ScheduledFuture<?> job = syncJob;
            if (job != null) {
                job.cancel(false);
                syncJob = null;
            }
        }
    }

    /**
     * Sync again after a delay, then every poll interval.
     * Cancel pending syncs that would have occurred earlier.
     *
     * @param delay
     *            in msec
     */
    public void syncHubAfter(long delay) {
        // Only one sync job exists at a time: the previous one is cancelled and replaced. Response
        // handlers call this too, which chains requests, while the fixed-delay repetition provides
        // the next poll whenever a handler does not reschedule.
        synchronized (this) {
            ScheduledFuture<?> job = syncJob;
            if (job != null) {
                job.cancel(false);
            }
            // The period is pollInterval seconds converted to milliseconds. A pollInterval of zero
            // or less makes scheduleWithFixedDelay throw IllegalArgumentException, and the
            // previous job has already been cancelled by then.
            syncJob = scheduler.scheduleWithFixedDelay(() -> syncHub(), delay,
                    configuration.pollInterval * 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Sync hub with errors caught and reported.
     * This is usually invoked on a scheduler thread and throwing an
     * exception would stop future calls from happening.
     */
    private void syncHub() {
        // The order sets priority. Without an sn only cloud listing happens. With an sn, queued
        // commands go before polling, and polling resumes once the queue is empty.
        try {
            if (configuration.sn.isEmpty()) {
                // The result is handled in the request object's parseResponse or handleFailure
                // overrides, so nothing here keeps a reference to it.
                new CloudDevicelist();
            } else {
                final String command = nextCommand();
                if (command != null) {
                    new GenericCommand(command);
                } else {
                    new GetDevices();
                }
            }
        } catch (final Exception e) {
            // The exception is logged rather than rethrown, so the fixed-delay job keeps running
            // and the next sync still happens.
            logger.warn("Exception: {}", e.getLocalizedMessage(), e);
        }
    }

    /**
     * Report cloud login failure to user.
     *
     * @param httpStatus
     *            from failed HTTP access
     */
    private void cloudLoginFailure(Integer httpStatus) {
        // Handles failures of the cloud login request. A 401 stops polling and waits for the user,
        // a 429 backs off for a minute, and anything else retries the whole sync after ten
        // seconds.
        switch (httpStatus) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                // No valid cloud login, stop polling.
                syncStop();
                // CONFIGURATION_PENDING marks that the user has to change the credentials before
                // anything more can happen.
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_PENDING,
                        "Neither authToken nor cloud login details are valid.");
                logger.warn("{}: Neither authToken nor cloud login details are valid", configuration.sn);
                break;
            // Retrying after a long interval lowers the request rate and reports the reason in the
            // status description.
            case HttpStatus.TOO_MANY_REQUESTS_429:
                // rate too high, retry after a longer interval
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.NONE, "Cloud request rate is too high.");
                logger.debug("{}: retry in {}", configuration.sn, CLOUD_RETRY_INTERVAL_LONG);
                syncHubAfter(CLOUD_RETRY_INTERVAL_LONG);
                break;
            default:
                logger.debug("{}: retry in {}", configuration.sn, CLOUD_RETRY_INTERVAL);
                syncHubAfter(CLOUD_RETRY_INTERVAL);
                break;
        }
    }

    /**
     * Handle cloud failure as appropriate.
     *
     * @param httpStatus
     *            from failed HTTP access
     */
    private void cloudFailure(Integer httpStatus) {
        // Handles failures of cloud listing and of the register fetch for the configured cloudId.
        // A 401 means the auth token was refused and leads to a login attempt with username and
        // password.
        switch (httpStatus) {
            case HttpStatus.TOO_MANY_REQUESTS_429:
                // rate too high, retry after a longer interval
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.NONE, "Cloud request rate is too high.");
                logger.debug("{}: retry in {}", configuration.sn, CLOUD_RETRY_INTERVAL_LONG);
                syncHubAfter(CLOUD_RETRY_INTERVAL_LONG);
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                try {
                    // authToken didn't work.
                    // Use given username and password to see if the cloud will
                    // tell us what it is.
                    logger.debug("{}: cloud login required", configuration.sn);
                    // On success CloudLogin.parseResponse starts a new device listing, which
                    // continues the cloud sync.
                    new CloudLogin();
                    break;
                } catch (final Exception e) {
                    // User intervention is required, stop polling.
                    syncStop();
                    // The CloudLogin constructor can throw IO and crypto exceptions. Since no
                    // login can be tried, polling stops and the status asks for configuration
                    // changes.
                    updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.CONFIGURATION_ERROR,
                            "Auth token is incorrect and cloud login is not possible. Check the openHAB logs.");
                    logger.error("{}: unable to attempt cloud login due to {}", configuration.sn,
                            e.getLocalizedMessage(), e);
                }
                break;
            default:
                // unexpected failure, retry later
                logger.debug("{}: retry after {}", configuration.sn, CLOUD_RETRY_INTERVAL);
                // Other statuses are treated as transient and retried after ten seconds.
                syncHubAfter(CLOUD_RETRY_INTERVAL);
                break;
        }
    }

    /**
     * Handle sync failure as appropriate.
     *
     * @param httpStatus
     *            from failed HTTP access
     */
    private void syncFailure(Integer httpStatus) {
        // Handles failures of hub requests. The first three labels fall through into default once
        // the fast-retry budget is used up. Default resets the budget and does not reschedule, so
        // the next attempt comes from the job's regular poll interval. For example, with
        // maxPollRetries 3, three failures are each retried after 500 ms, and the fourth waits a
        // full interval.
        switch (httpStatus) {
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case HttpURLConnection.HTTP_USE_PROXY:
            // Status 0 is handled like 503 and 305, with fast retries.
            case 0:
                // hub is probably responding slowly.
                // Try fast retries if possible
                if (syncRetriesRemaining > 0) {
                    logger.debug("{}: fast retries remaining {} retry in {}", configuration.sn, syncRetriesRemaining,
                            SYNC_RETRY_INTERVAL);
                    --syncRetriesRemaining;
                    syncHubAfter(SYNC_RETRY_INTERVAL);
                    break;
                }
            // default sits in the middle of the switch. Label order does not affect which case
            // matches; it only matters for the fall-through from the cases above.
            default:
                logger.debug("{}: poll failed {}", configuration.sn, httpStatus);
                syncRetriesRemaining = configuration.maxPollRetries;
                break;

            // The hub rejected the auth token, so a fresh one is fetched from the cloud. The
            // result goes to CloudGetDevice, which stores the new token and rebuilds the session.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                logger.debug("{}: need to update authentication", configuration.sn);
                if (!configuration.cloudId.isEmpty()) {
                    // With a known cloud id only this hub's auth and identity registers are
                    // fetched, which saves listing the whole account.
                    new CloudGetDevice(configuration.cloudId,
                            "0@auth_root&0@auth_admin&0@auth_user&0@device_name&0@device_sn&0@device_type&0@eth_ip_ro");
                } else {
                    // Without a cloud id the account is listed, and each device's registers are
                    // fetched to find the one whose sn matches.
                    new CloudDevicelist();
                }
                break;
            // Same back-off as the cloud paths: offline with a reason and a one-minute wait.
            case HttpStatus.TOO_MANY_REQUESTS_429:
                // rate too high, retry after a longer interval
                updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.NONE, "Cloud request rate is too high.");
                logger.debug("{}: retry in {}", configuration.sn, CLOUD_RETRY_INTERVAL_LONG);
                syncHubAfter(CLOUD_RETRY_INTERVAL_LONG);
                break;
        }
    }

    /**
     * Subclass for connecting to cloud so that login details can
     * be gleaned.
     */
    private final class CloudLogin extends ApiCloudLogin {

        /**
         * The constructor's checked exceptions reach cloudFailure, which turns them into a
         * configuration error.
         */
        public CloudLogin() throws IOException, NoSuchAlgorithmException, InvalidKeyException {
            super(apiSession);
        }

        @Override
        public void handleFailure(int httpStatus) {
            // Login failures have their own handling, which stops polling on a 401 instead of
            // trying to log in again.
            cloudLoginFailure(httpStatus);
        }

        @Override
        public void parseResponse(String content, int beginIndex, int endIndex) {
            // Retry devicelist now that we know we're logged in
            new CloudDevicelist();
        }
    }

    /**
     * Subclass for listing cloud devices.
     */
    private final class CloudDevicelist extends ApiCloudDevicelist {

        /**
         * The response is handled by parseResponse and failures by cloudFailure.
         */
        public CloudDevicelist() {
            super(apiSession);
        }

        @Override
        public void handleFailure(int httpStatus) {
            cloudFailure(httpStatus);
        }

        @Override
        public void parseResponse(String content, int beginIndex, int endIndex) {
            // The content between beginIndex and endIndex must start with the 10-character
            // "<response>" tag and end with the 11-character "</response>" tag, otherwise nothing
            // is parsed.
            if (content.startsWith("<response>", beginIndex) && content.startsWith("</response>", endIndex - 11)) {
                // beginIndex now points just past "<response>" and endIndex at the start of
                // "</response>".
                beginIndex += 10;
                endIndex -= 11;
                int devEnd;
                // Each element has to begin with "<device " straight after the previous "/>"; any
                // gap or other element ends the loop. The 8 skips the "<device " prefix.
                for (; beginIndex > 0 && beginIndex < endIndex - 10 &&
                        content.startsWith("<device ", beginIndex); beginIndex = devEnd + 2) {
                    devEnd = content.indexOf("/>", beginIndex + 8);
                    final AttributeParser attr = new AttributeParser(content, beginIndex + 8, devEnd);
                    while (attr.hasNext()) {
                        // Only the id attribute is used. Each device leads to its own register
                        // fetch, so an account with several devices triggers several requests, all
                        // answered in CloudGetDevice.parseResponse.
                        if (attr.nameEquals("id")) {
                            // And fetch the rest of the device's registers
                            new CloudGetDevice(attr.getValue(), "0@auth_root&0@auth_admin&0@auth_user"
                                    + "&0@device_name&0@device_sn&0@device_type&0@eth_ip_ro");
                            break;
                        }
                        attr.next();
                    }
                }
            }
        }
    }

    /**
     * Map most an API type to the most specific ThingTypeUID known about
     *
     * @param type
     *            from the hub or cloud.
     * @return ThingTypeUID or null if this type isn't a device
     */
    private @Nullable ThingTypeUID typeToThingTypeUID(@Nullable String type) {
        // Tries the whole type first, then repeatedly drops its last part, either a trailing run
        // of digits or a trailing optionally underscored run of other characters, and returns the
        // first supported thing type. For example "XYZ2_abc" tries "XYZ2_abc", then "XYZ2", then
        // "XYZ", and stops at the empty string with null.
        if (type != null) {
            for (; !type.isEmpty(); type = type.replaceFirst("(?:\\d+|(?:_?[^_\\d]+))$", "")) {
                final ThingTypeUID thingTypeUID = new ThingTypeUID("wundasmart", type);
                if (WundaSmartBindingConstants.SUPPORTED_DEVICE_THING_TYPES_UIDS.contains(thingTypeUID)) {
                    return thingTypeUID;
                }
            }
        }
        return null;
    }

    /**
     * Subclass for polling the most recent register values from a device.
     */
    private final class CloudGetDevice extends ApiCloudGetRegister {
        /**
         * cloudId selects the cloud device and registers lists the names to fetch, each given as
         * 0@name joined with &.
         */
        public CloudGetDevice(String cloudId, String registers) {
            super(apiSession, cloudId, registers);
        }

        @Override
        public void handleFailure(int httpStatus) {
            // Failures are acted on only for the configured hub's own cloud id. Failed fetches of
            // other account devices during discovery are dropped, which keeps one bad device from
            // causing retries or logins.
            if (cloudId.equals(configuration.cloudId)) {
                cloudFailure(httpStatus);
            }
        }

        @Override
        public void parseResponse(String content, int beginIndex, int endIndex) {
            // Each register of interest is kept in its own local; the ones not reported stay null
            // and decide which branch below runs.
            String auth_root = null, auth_admin = null, auth_user = null;
            String device_name = null, device_sn = null, device_type = null, eth_ip_ro = null;
            // Find the interesting data points
            int regEnd;
            // Walks consecutive "<reg " elements that each end with "/>"; the 5 skips the "<reg "
            // prefix. tid names the register and v holds its value. vid and status attributes are
            // accepted silently, and any other attribute is logged.
            for (; beginIndex > 0 && beginIndex < endIndex - 7 &&
                    content.startsWith("<reg ", beginIndex); beginIndex = regEnd + 2) {
                regEnd = content.indexOf("/>", beginIndex + 5);
                String key = null;
                String value = null;
                final AttributeParser attr = new AttributeParser(content, beginIndex + 5, regEnd);
                while (attr.hasNext()) {
                    if (attr.nameEquals("tid")) {
                        key = attr.getValue();
                    } else if (attr.nameEquals("v")) {
                        value = attr.getValue();
                    } else if (!attr.nameEquals("vid") && !attr.nameEquals("status")) {
                        logger.debug("{}: unexpected attribute: {}={}", configuration.sn, attr.getName(),
                                attr.getValue());
                    }
                    attr.next();
                }
                // An element missing either tid or v is logged and skipped, and the loop moves on
                // to the next element.
                if (key != null && value != null) {
                    switch (key) {
                        case "auth_root":
                            auth_root = value;
                            break;

                        case "auth_admin":
                            auth_admin = value;
                            break;

                        case "auth_user":
                            auth_user = value;
                            break;

                        case "device_name":
                            device_name = value;
                            break;

                        case "device_sn":
                            device_sn = value;
                            break;

                        case "device_type":
                            device_type = value;
                            break;

                        case "eth_ip_ro":
                            eth_ip_ro = value;
                            break;

                        default:
                            break;
                    }
                } else {
                    // unexpected entry - complain and ignore
                    logger.debug("{}: unexpected reg entry: {} in {}", configuration.sn, content.substring(beginIndex),
                            content);
                }
            }
            // If several auth levels are reported, root is preferred, then admin, then user.
            final String authToken = auth_root != null ? auth_root : (auth_admin != null ? auth_admin : auth_user);

            // Without a device_sn the response can be neither matched to this hub nor reported for
            // discovery, so it is ignored.
            if (device_sn != null) {
                if (device_sn.equals(configuration.sn)) {
                    // Tokens come URL-encoded from the cloud and are compared, and stored, in
                    // decoded form.
                    if (authToken != null
                            && URLDecoder.decode(authToken, StandardCharsets.UTF_8).equals(configuration.authToken)
                            && cloudId.equals(configuration.cloudId)) {
                        // The hub already has this token and cloud id: polling goes on with the
                        // session as it is, logged in and on the cloud.
                        syncHubAfter(0);
                    } else if (authToken != null) {
                        // store authToken
                        logger.debug("{}: obtained new auth from cloud", configuration.sn);
                        // Polling stops before the configuration changes so no request goes out
                        // with the stale session in between.
                        syncStop();
                        updateStatus(ThingStatus.OFFLINE);
                        // This local shadows the field of the same name. The puts change the
                        // edited copy, and the field is replaced only when thingUpdated runs.
                        final Configuration configuration = editConfiguration();
                        configuration.put("authToken", URLDecoder.decode(authToken, StandardCharsets.UTF_8));
                        configuration.put("cloudId", cloudId);
                        // This goes through the overridden updateConfiguration as a user update,
                        // so any changed key that has a configuration mapping is also queued as a
                        // register write.
                        updateConfiguration(configuration);
                        // thingUpdated sees the changed authToken and cloudId, builds a new
                        // session, marks the hub offline and schedules the first poll again.
                        thingUpdated(thing);
                    } else {
                        logger.debug("{}: auth for {} not found in {}", configuration.sn, device_sn, content);
                    }
                } else if (authToken != null && device_name != null && device_type != null && eth_ip_ro != null) {
                    // discovered a WundaSmart hub on the cloud
                    final ThingUID thingUID = new ThingUID("wundasmart", device_type, device_sn);
                    // The properties become the new hub's configuration. They carry over this
                    // account's company and cloud credentials so the new thing can log in by
                    // itself.
                    final Map<String, Object> properties = new HashMap<String, Object>();
                    properties.put("authToken", URLDecoder.decode(authToken, StandardCharsets.UTF_8));
                    properties.put("cloudId", cloudId);
                    properties.put("company", configuration.company);
                    properties.put("cloud_user", configuration.cloud_user);
                    properties.put("cloud_password", configuration.cloud_password);
                    properties.put("sn", device_sn);
                    properties.put("eth_ip_ro", eth_ip_ro);
                    // A new hub thing starts with id "0", the same device number that prefixes the
                    // register names in the cloud requests.
                    properties.put("id", "0");
                    // The last number is twice the poll interval, but at least 60. For example, a
                    // poll interval of 30 gives 60 and one of 90 gives 180.
                    discoveryService.discoveryResult(null, thingUID, null,
                            URLDecoder.decode(device_name, StandardCharsets.UTF_8), properties,
                            configuration.pollInterval >= 60 ? configuration.pollInterval * 2 : 60);
                }
            }
        }
    }

    /**
     * Subclass for sending a queued command.
     */
    private final class GenericCommand extends ApiCommand {
        /**
         * The command text is sent as is; it is either a bitchange command or a batch of register
         * writes.
         */
        public GenericCommand(String command) {
            super(apiSession, command);
        }

        @Override
        public void handleFailure(int httpStatus) {
            // Failed commands stay at the head of the queue and are resent when syncFailure
            // schedules the next sync.
            syncFailure(httpStatus);
        }

        @Override
        public void parseResponse(String content, int beginIndex, int endIndex) {
            // Check the acknowledgements
            int regEnd;
            // Acknowledgements are "<reg " elements. One whose status is not "ok" is only logged,
            // so a rejected write is not retried.
            for (; beginIndex > 0 && beginIndex < endIndex - 7 &&
                    content.startsWith("<reg ", beginIndex); beginIndex = regEnd + 2) {
                regEnd = content.indexOf("/>", beginIndex + 5);
                final AttributeParser attr = new AttributeParser(content, beginIndex + 5, regEnd);
                while (attr.hasNext()) {
                    if (attr.nameEquals("status") && !attr.valueEquals("ok")) {
                        // unexpected entry - complain and ignore
                        logger.debug("{}: unexpected reg entry: {}", configuration.sn,
                                content.substring(beginIndex, regEnd + 2));
                        break;
                    }
                    attr.next();
                }
            }
            // The command leaves the queue once any response has been parsed, whatever the
            // acknowledgements said.
            dequeueCommand(command);
            syncRetriesRemaining = configuration.maxPollRetries;
            // Syncing again at once sends the next queued command, or polls once the queue is
            // empty so the written values are read back.
            syncHubAfter(0);
        }
    }

    /**
     * Subclass for polling live devices.
     */
    private final class GetDevices extends ApiGetDevices {
        /**
         * A successful response leads on to SyncValues, so one poll makes two requests.
         */
        public GetDevices() {
            super(apiSession);
        }

        @Override
        public void handleFailure(int httpStatus) {
            syncFailure(httpStatus);
        }

        @Override
        public void parseResponse(String content, int beginIndex, int endIndex) {
            // The first successful device listing after an offline state brings the hub online.
            if (thing.getStatus() != ThingStatus.ONLINE) {
                updateStatus(ThingStatus.ONLINE);
            }

            // Each "<dev " element describes one device, and its attributes are read in order. id
            // must come before type, sn and the values, because those are stored under the device
            // found through id; attributes placed before id are only logged.
            while (beginIndex > 0 && beginIndex < (endIndex - 7) && content.startsWith("<dev ", beginIndex)) {
                final int devEnd = content.indexOf("/>", beginIndex + 5);

                // id of the device being parsed
                String deviceId = null;

                // a device we've found an instance of
                Map<String, String> device = null;

                // the handler paired with this device
                WundaSmartHandler thingHandler = null;

                // group and store its attributes
                boolean snSeen = false;
                final AttributeParser attr = new AttributeParser(content, beginIndex + 5, devEnd);
                while (attr.hasNext()) {
                    // A device id that has not been seen before gets a new cache entry that holds
                    // only its id.
                    if (attr.nameEquals("id")) {
                        // a new device
                        deviceId = attr.getValue();
                        device = devices.get(deviceId);
                        if (device == null) {
                            device = new HashMap<String, String>();
                            device.put("id", deviceId);
                            devices.put(deviceId, device);
                        }
                    } else if (attr.nameEquals("type")) {
                        // A changed type means another kind of device now has this id, so all
                        // cached values are dropped and will be pushed again.
                        if (device != null && deviceId != null) {
                            // always clear when type changes
                            if (!attr.valueEquals(device.get("type"))) {
                                device.clear();
                                device.put("id", deviceId);

                                // actual type
                                final String value = attr.getValue();
                                device.put("type", value);
                                // roomStartId is set only here, and only while it is still 0. The
                                // first ROOM device's id becomes the base for room bit numbers and
                                // room_id offsets.
                                if (roomStartId == 0 && "ROOM".equals(value)) {
                                    try {
                                        roomStartId = Integer.valueOf(deviceId);
                                        logger.debug("{}: room start id is {}", configuration.sn, deviceId);
                                    } catch (final NumberFormatException e) {
                                        logger.warn("{}: unexpected value {} for id when finding first room",
                                                configuration.sn, deviceId);
                                    }
                                }
                            }
                        } else {
                            // type should be after id
                            logger.debug("{}: {} before id in {}", configuration.sn, attr.getName(), content);
                        }
                    } else if (attr.nameEquals("sn")) {
                        // snSeen records that the element named a unit, so the check after the
                        // loop does not unpair it.
                        if (device != null && deviceId != null) {
                            snSeen = true;
                            final String sn = device.get("sn");
                            // A different sn at this id means another unit has taken its place.
                            // The cache keeps only id and type, the handler paired with the old sn
                            // is marked Unpaired, and the handler for the new sn, if any, receives
                            // the values that follow.
                            if (!attr.valueEquals(sn)) {
                                final String type = device.get("type");
                                device.clear();
                                device.put("id", deviceId);
                                if (type != null) {
                                    device.put("type", type); // new unit of same type as old
                                }
                                if (sn != null) {
                                    thingHandler = pairedDevices.get(sn);
                                    if (thingHandler != null) {
                                        // disconnect handler thing from old sn
                                        thingHandler.wsUpdateStatus(ThingStatus.OFFLINE, ThingStatusDetail.NONE,
                                                "Unpaired");
                                    }
                                }
                                // start acting on new sn
                                final String value = attr.getValue();
                                device.put("sn", value);
                                thingHandler = pairedDevices.get(value);
                            } else if (sn != null) {
                                // update id to persist across updates
                                thingHandler = pairedDevices.get(sn);
                                if (thingHandler != null &&
                                        !deviceId.equals(thingHandler.wsGetThing().getConfiguration().get("id"))) {
                                    final Configuration configuration = thingHandler.wsEditConfiguration();
                                    configuration.put("id", deviceId);
                                    thingHandler.wsUpdateConfiguration(configuration);
                                }
                            }
                        } else {
                            // sn should be after id
                            logger.debug("{}: {} before id in {}", configuration.sn, attr.getName(), content);
                        }
                    } else if (!attr.nameEquals("unixtime")) {
                        // Every value except unixtime is cached, and passed on only when it
                        // differs from the cache. Values that come before sn in the element have
                        // no handler yet, so they are cached but reach no channel.
                        if (device != null) {
                            // pass all other values to Channels if they changed
                            final String name = attr.getName();
                            final String value = attr.getValue();
                            if (!value.equals(device.get(name))) {
                                device.put(name, value);
                                if (thingHandler != null) {
                                    final DataMapper defn = thingHandler.wsGetDataMappingByDataName(name);
                                    if (defn != null) {
                                        // Called with no configuration to add to. A non-null
                                        // result is a configuration change, which this path only
                                        // logs and does not store.
                                        if (defn.apply(thingHandler, null, value) != null) {
                                            logger.debug("{}: attr {}={} for {} is config not channel",
                                                    configuration.sn, name, value,
                                                    thingHandler.wsGetThing().getUID().getId());
                                        }
                                    } else {
                                        logger.debug("{}: attr {}={} for {} doesn't reference a known channel",
                                                configuration.sn, name, value,
                                                thingHandler.wsGetThing().getUID().getId());
                                    }
                                }
                            }
                        } else {
                            logger.debug("{}: {} before id in {}", configuration.sn, attr.getName(), content);
                        }
                    }
                    attr.next();
                }
                // sn no longer reported: unpair
                if (device != null && deviceId != null && !snSeen) {
                    final String sn = device.get("sn");
                    if (sn != null) {
                        final String type = device.get("type");
                        device.clear();
                        device.put("id", deviceId);
                        if (type != null) {
                            device.put("type", type); // new unit of same type as old
                        }
                        thingHandler = pairedDevices.get(sn);
                        if (thingHandler != null) {
                            // disconnect handler thing from old sn
                            thingHandler.wsUpdateStatus(ThingStatus.OFFLINE, ThingStatusDetail.NONE, "Unpaired");
                        }
                    }
                }
                // Skips the "/>" and one character after it, and then one more if that is a
                // carriage return.
                beginIndex = devEnd + 3;
                if (beginIndex < endIndex && content.charAt(beginIndex) == '\r') {
                    ++beginIndex;
                }
            }

            // if there's anything left then we couldn't parse it all
            if (beginIndex != endIndex) {
                logger.debug("{}: couldn't parse {} in {}", configuration.sn, content.substring(beginIndex), content);
            }

            // Now fetch the latest values
            new SyncValues();
        }
    }

    /**
     * Subclass for fetching current device values.
     */
    private final class SyncValues extends ApiSyncValues {
        /**
         * Reads the response of the values request that follows every successful device listing.
         */
        public SyncValues() {
            super(apiSession);
        }

        @Override
        public void handleFailure(int httpStatus) {
            syncFailure(httpStatus);
        }

        @Override
        public void parseResponse(String content, int beginIndex, int endIndex) {
            // Starts with every paired handler. Each one matched to a device below is removed, and
            // those left over are set offline at the end.
            final Map<String, WundaSmartHandler> notSeen = new HashMap<String, WundaSmartHandler>();
            pairedDevices.forEach((thingId, thingHandler) -> {
                notSeen.put(thingId, thingHandler);
            });

            // Unpaired devices that exist on the hub, keyed by hub id, which are reported to
            // discovery once all lines have been read.
            final Map<String, Map<String, String>> discoveredDevices = new HashMap<String, Map<String, String>>();

            // One device per line, lines ending with a carriage return, the last one possibly not.
            // Each line is the hub id, a semicolon, and then the values read by SyncValuesParser.
            for (int devEnd; beginIndex >= 0 && beginIndex < endIndex; beginIndex = devEnd + 1) {
                devEnd = content.indexOf("\r", beginIndex);
                if (devEnd < 0) {
                    devEnd = endIndex;
                }
                logger.trace("{}: dev {}", configuration.sn, content.substring(beginIndex, devEnd));
                final int idEnd = content.indexOf(';', beginIndex);
                if (idEnd >= 0) {
                    // Hub id of this device
                    final String id = content.substring(beginIndex, idEnd);
                    // Values are taken only for ids that the preceding GetDevices listing created.
                    final Map<String, String> device = devices.get(id);
                    if (device == null) {
                        logger.debug("{}: syncvalues.cgi reported a device that getdevices.cgi didn't ({})",
                                configuration.sn, content.substring(beginIndex, devEnd));
                    } else {
                        boolean exists = true;
                        // Devices are keyed by sn. A ROOM without an sn is keyed by its hub id
                        // instead, and counts as present only once it reports something other than
                        // enable.
                        String thingId = device.get("sn");
                        if (thingId == null) {
                            if ("ROOM".equals(device.get("type"))) {
                                thingId = id;
                                exists = false;
                            }
                        }
                        if (thingId != null) {
                            final WundaSmartHandler thingHandler = pairedDevices.get(thingId);
                            if (thingHandler != null) {
                                Configuration newConfig = null;
                                // Keeps the handler's id in step with the hub's numbering; the
                                // change is saved with any other configuration changes gathered
                                // below.
                                if (!id.equals(thingHandler.wsGetThing().getConfiguration().get("id"))) {
                                    newConfig = thingHandler.wsEditConfiguration();
                                    newConfig.put("id", id);
                                }
                                boolean vpos_changed = false;

                                final SyncValuesParser attr = new SyncValuesParser(content, idEnd + 1, devEnd);
                                while (attr.hasNext()) {
                                    if (!exists && !attr.nameEquals("enable")) {
                                        // rooms only count once they report more than enable
                                        exists = true;
                                    }
                                    // es_rooms is a bitset of rooms. When it changes, it is spread
                                    // over each paired room's Adaptive_start switch, and the
                                    // handler receiving it is brought online.
                                    if (attr.nameEquals("es_rooms")) {
                                        if (!attr.valueEquals(device.get("es_rooms"))) {
                                            if (thingHandler.wsGetThing().getStatus() != ThingStatus.ONLINE) {
                                                thingHandler.wsUpdateStatus(ThingStatus.ONLINE);
                                            }
                                            final String value = attr.getValue();
                                            device.put("es_rooms", value);
                                            mapToRoomSwitches("es_rooms", value, "Adaptive_start");
                                        }
                                    } else if (attr.nameEquals("wnd_cfg")) {
                                        if (!attr.valueEquals(device.get("wnd_cfg"))) {
                                            final String value = attr.getValue();
                                            device.put("wnd_cfg", value);
                                            mapToRoomSwitches("wnd_cfg", value, "Window_enable");
                                        }
                                    } else {
                                        final String name = attr.getName();
                                        // Changed values are applied and cached. alarm is applied
                                        // even when unchanged, so each poll reports it again.
                                        if (!attr.valueEquals(device.get(name)) || "alarm".equals(name)) {
                                            final String value = attr.getValue();

                                            // The three valve fields only set a flag here.
                                            // Valve_open is computed once after the line, when all
                                            // three have been updated.
                                            switch (name) {
                                                case "vpos":
                                                case "vpos_min":
                                                case "vpos_range":
                                                    // vpos-related quantity changed
                                                    vpos_changed = true;
                                                default:
                                                    break;
                                            }

                                            final DataMapper defn = thingHandler.wsGetDataMappingByDataName(name);
                                            if (defn != null) {
                                                // apply gets the configuration collected so far and
                                                // returns it, possibly changed, so several
                                                // configuration changes from one line end up in a
                                                // single update.
                                                newConfig = defn.apply(thingHandler, newConfig, value);
                                            } else {
                                                logger.debug("{}: unknown data {}={} of id={}", configuration.id, name,
                                                        value, id);
                                            }
                                            device.put(name, value);
                                        } else {
                                            logger.trace("{}:     {} no change", configuration.sn, name);
                                        }
                                    }
                                    attr.next();
                                }
                                // For example, vpos 30, vpos_min 10 and vpos_range 50 give a
                                // rounded 100 * 30 / 60 = 50. The value is computed only if the
                                // handler maps Valve_open and all three fields have been cached.
                                // In float arithmetic a zero sum gives infinity or NaN, which
                                // Math.round turns into Long.MAX_VALUE or 0.
                                if (vpos_changed) {
                                    final DataMapper defn = thingHandler.wsGetDataMappingByDataName("Valve_open");
                                    final String s_vpos = device.get("vpos");
                                    final String s_vpos_min = device.get("vpos_min");
                                    final String s_vpos_range = device.get("vpos_range");
                                    if (defn != null && s_vpos != null && s_vpos_min != null && s_vpos_range != null) {
                                        try {
                                            final float vpos = Float.valueOf(s_vpos);
                                            final float vpos_min = Float.valueOf(s_vpos_min);
                                            final float vpos_range = Float.valueOf(s_vpos_range);
                                            // percentage open: vpos / (vpos_min + vpos_range)
                                            newConfig = defn.apply(thingHandler, newConfig,
                                                    new BigDecimal(Math.round(100.0 * vpos / (vpos_min + vpos_range))));
                                        } catch (final NumberFormatException e) {
                                            logger.debug(
                                                    "{}: id {} unexpected value in vpos={}, vpos_min={},"
                                                            + " vpos_range={} when forming Valve_open value",
                                                    configuration.sn, device.get("id"), device.get("vpos"),
                                                    device.get("vpos_min"), device.get("vpos_range"));
                                        }
                                    }
                                }
                                // Apply configuration changes
                                if (newConfig != null) {
                                    // One update per device line. It goes through
                                    // wsUpdateConfiguration, so these hub-sourced values are not
                                    // written back to the hub.
                                    thingHandler.wsUpdateConfiguration(newConfig);
                                }
                                // Rooms that reported only enable stay in notSeen and are set
                                // offline at the end.
                                if (exists) {
                                    notSeen.remove(thingId);
                                }
                            } else {
                                // not handled yet so record for discovery
                                final SyncValuesParser attr = new SyncValuesParser(content, idEnd + 1, devEnd);
                                while (attr.hasNext()) {
                                    if (!exists && !attr.nameEquals("enable")) {
                                        // rooms only count once they report more than enable
                                        exists = true;
                                    }
                                    if (attr.nameEquals("name") && !attr.valueEquals("")) {
                                        device.put("name", attr.getValue());
                                    } else if (attr.nameEquals("room_id")) {
                                        device.put("room_id", attr.getValue());
                                    }
                                    attr.next();
                                }
                                if (exists) {
                                    // A device seen again on a later poll is reported again, and
                                    // the last line for a given id wins within one poll.
                                    discoveredDevices.put(id, device);
                                }
                            }
                        }
                    }
                } else {
                    // no id found - this wasn't expected
                    logger.debug("{}: [sync values] unexpected device data: {} in {}", configuration.sn,
                            content.substring(beginIndex, devEnd), content);
                }
            }

            // The bridge's own thing type id is appended to the device type so that the type
            // lookup can find a bridge-specific variant first before trying shorter type names.
            discoveredDevices.forEach((thingId, device) -> {
                final String type = device.get("type");
                final ThingTypeUID thingTypeUID = typeToThingTypeUID(
                        type + "_" + thing.getThingTypeUID().getId());
                if (thingTypeUID == null) {
                    logger.warn("{}: no support for devices of type {}", configuration.sn, type);
                } else {
                    final Map<String, Object> data = new HashMap<String, Object>();
                    // The hub id is kept in the configuration. The thing id becomes the sn when
                    // there is one, matching the key that pairing uses, and otherwise stays the
                    // hub id, which is how rooms are keyed.
                    data.put("id", thingId);
                    String thingLabel;
                    final String sn = device.get("sn");
                    if (sn != null) {
                        thingId = sn;
                        data.put("sn", sn);
                    }
                    thingLabel = device.get("name");
                    if (thingLabel != null) {
                        thingLabel = URLDecoder.decode(thingLabel, StandardCharsets.UTF_8);
                    }
                    // ROOM devices carry no type parameter, while all other types do.
                    if (!"ROOM".equals(type) && type != null) {
                        data.put("type", type);
                    }
                    // Without a name from the hub the label is the thing type's label, or the raw
                    // type if no thing type is found.
                    if (thingLabel == null) {
                        final ThingType thingType = factory.wsGetThingTypeByUID(thingTypeUID);
                        if (thingType != null) {
                            thingLabel = thingType.getLabel();
                        } else {
                            thingLabel = type;
                        }
                    }
                    // room_id is counted from the first room, so it is turned into a hub id. For
                    // example, roomStartId 120 and room_id 3 give "123". A BT device without
                    // room_id is matched to the room at the same position: with sensorStartId 1,
                    // id 5 gives 120 - 1 + 5 = 124.
                    String roomId = device.get("room_id");
                    if (roomId != null) {
                        try {
                            roomId = Integer.toString(roomStartId + Integer.valueOf(roomId));
                        } catch (final NumberFormatException e) {
                            logger.debug("{}: id {} unexpected value {} for room_id", configuration.sn,
                                    device.get("id"), roomId);
                        }
                    } else if (type != null && type.startsWith("BT")) {
                        try {
                            final String id = device.get("id");
                            if (id != null) {
                                roomId = Integer.toString(roomStartId - sensorStartId + Integer.valueOf(id));
                            }
                        } catch (final NumberFormatException e) {
                            logger.debug("{}: id {} unexpected value", configuration.sn, device.get("id"));
                        }
                    }
                    // Labels are prefixed with the room's name, taken from the paired room thing's
                    // label if there is one, or else from the name the hub reported for that room.
                    if (roomId != null) {
                        String roomLabel = null;
                        final WundaSmartHandler roomHandler = pairedDevices.get(roomId);
                        if (roomHandler != null) {
                            roomLabel = roomHandler.wsGetThing().getLabel();
                        } else {
                            Map<String, String> roomDevice = devices.get(roomId);
                            if (roomDevice != null) {
                                roomLabel = roomDevice.get("name");
                                if (roomLabel != null) {
                                    roomLabel = URLDecoder.decode(roomLabel, StandardCharsets.UTF_8);
                                }
                            }
                        }
                        if (roomLabel != null) {
                            thingLabel = roomLabel + ": " + thingLabel;
                        }
                    }

                    // The thing is created under this bridge, so its handler can find the bridge
                    // to register with.
                    final ThingUID thingUID = new ThingUID(thingTypeUID, getThing().getUID(), thingId);
                    // The number passed is the same as for cloud hubs: twice the poll interval,
                    // but at least 60.
                    discoveryService.discoveryResult(getThing().getUID(), thingUID, thingTypeUID, thingLabel, data,
                            configuration.pollInterval >= 60 ? configuration.pollInterval * 2 : 60);
                }
            });
            // These handlers had no matching line in this response, so they are set offline; the
            // next poll that reports them brings them back.
            notSeen.forEach((thingId, thingHandler) -> {
                // One of my things is unknown to the hub
                thingHandler.wsUpdateStatus(ThingStatus.OFFLINE);
            });
        }
    }

    /**
     * Map a bitset of rooms onto per-room Switch channels
     *
     * @param name
     *            of the data point
     * @param value
     *            of the data point
     * @param key
     *            whose value is packed into Switch channels
     */
    private void mapToRoomSwitches(String name, String value, String key) {
        // Bit i belongs to room roomStartId + i, and only rooms with a paired handler that maps
        // key are updated. For example, with value "5", the first and third rooms get "1" and the
        // others "0". Values above Integer.MAX_VALUE fail to parse and are only logged.
        try {
            final int bitset = Integer.valueOf(value);
            for (int i = 0; i < Integer.SIZE; ++i) {
                final WundaSmartHandler thingHandler = pairedDevices.get(Integer.toString(roomStartId + i));
                if (thingHandler != null) {
                    final DataMapper defn = thingHandler.wsGetDataMappingByDataName(key);
                    if (defn != null) {
                        defn.apply(thingHandler, null, (bitset & (1 << i)) == 0 ? "0" : "1");
                    }
                }
            }
        } catch (final NumberFormatException e) {
            logger.warn("{}: unexpected value {} for {}", configuration.sn, value, name);
        }
    }

    // Begin WundaSmartHandler
    @Override
    public Thing wsGetThing() {
        // The bridge takes part in the same handler interface as its children, so the shared
        // parsing code can update it in the same way.
        return getThing();
    }

    @Override
    public @Nullable DataMapper wsGetDataMappingByDataName(String dataName) {
        // Every hub uses the same static mapping table.
        return DATA_MAPPINGS_BY_DATANAME.get(dataName);
    }

    @Override
    public @Nullable DataMapper wsGetDataMappingByInternal(String internal) {
        // Reverse index lookup by channel id or configuration key.
        return DATA_MAPPINGS_BY_INTERNAL.get(internal);
    }

    @Override
    public void wsUpdateStatus(ThingStatus status, ThingStatusDetail statusDetail, @Nullable String description) {
        updateStatus(status, statusDetail, description);
    }

    @Override
    public void wsUpdateState(String channelId, State state) {
        updateState(channelId, state);
    }

    @Override
    public Configuration wsEditConfiguration() {
        return editConfiguration();
    }

    /**
     * Configuration changes that come from the hub are stored without being turned into register
     * writes, which would otherwise send the same values straight back. thingUpdated then rebuilds
     * the session if any auth field changed.
     */
    @Override
    public void wsUpdateConfiguration(Configuration configuration) {
        updateConfigurationInternal(configuration, false);
        thingUpdated(thing);
    }
    // End WundaSmartHandler

    @Override
    protected void updateConfiguration(Configuration newConfig) {
        // Changes through this path, from the framework or from CloudGetDevice storing a new
        // token, count as user changes and are compared against the stored configuration.
        updateConfigurationInternal(newConfig, true);
    }

    // User updates to config mappings are also sent to the hub as set register requests.
    private void updateConfigurationInternal(Configuration newConfig, boolean isUserUpdate) {
        // Every key whose value differs from the stored one, including one newly set to null, is
        // looked up. Those with a configuration mapping become register writes for the hub's own
        // device id, converted with the mapper's asString.
        if (isUserUpdate) {
            final Configuration oldConfig = thing.getConfiguration();
            newConfig.getProperties().forEach((name, value) -> {
                final Object old = oldConfig.get(name);
                if (value == null && old != null || value != null && !value.equals(old)) {
                    final DataMapper defn = wsGetDataMappingByInternal(name);
                    if (defn != null && defn instanceof ConfigMapper) {
                        setRegister(configuration.id, defn.dataName,
                                ((ConfigMapper) defn).asString(name, value));
                    }
                }
            });
        }
        // The new configuration is stored in both cases, after any register writes have been
        // queued.
        super.updateConfiguration(newConfig);
    }
}

/*
 * Manages one device thing: initialize reads the configuration and runs connect on the scheduler,
 * which scans through the shared PyATV, looks up the configured identifier, writes model, version
 * and MAC address as properties and goes ONLINE. It then starts a PyATV.Scanner running atvscript
 * push_updates, whose JSON updates pushed writes to the state, title, artist, album and power
 * channels. Commands on the command channel go through sendCommands on the scheduler, and a
 * failure shows as the ONLINE status description. The disposed flag, with startScanner and dispose
 * both synchronized, keeps a scan that ends after disposal from starting a scanner.
 */
package org.openhab.binding.appletv.internal;

import static org.openhab.binding.appletv.internal.AppleTVBindingConstants.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openhab.binding.appletv.internal.model.ATVDevice;
import org.openhab.binding.appletv.internal.model.DeviceInfo;
import org.openhab.binding.appletv.internal.model.ScanResults;
import org.openhab.core.library.types.OnOffType;
import org.openhab.core.library.types.StringType;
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

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One Apple TV: found by its identifier in a scan, commanded through atvscript, its playing state pushed by a
 * running {@link PyATV.Scanner}.
 */
public class AppleTVHandler extends BaseThingHandler {

    private final Logger logger = LoggerFactory.getLogger(AppleTVHandler.class);

    private final AppleTVHandlerFactory factory;
    private AppleTVThingConfiguration config = new AppleTVThingConfiguration();
    private PyATV.Scanner scanner;
    /**
     * Volatile because dispose sets it while connect reads it on a scheduler thread.
     */
    private volatile boolean disposed;

    public AppleTVHandler(Thing thing, AppleTVHandlerFactory factory) {
        super(thing);
        this.factory = factory;
    }

    @Override
    public void initialize() {
        config = getConfigAs(AppleTVThingConfiguration.class);
        disposed = false;
        // Called before connect is scheduled, so the shared PyATV has seen this handler before any
        // scan or command.
        factory.getPyATV().init(this);
        updateStatus(ThingStatus.UNKNOWN);
        // The scan runs off the calling thread; the status stays UNKNOWN until it ends.
        scheduler.execute(this::connect);
    }

    private void connect() {
        ScanResults results = factory.getPyATV().scanDevices(factory);
        // A scan that returns null is treated like one that lacks the identifier.
        ATVDevice device = results == null ? null
                : results.getDevices().stream().filter(d -> config.identifier.equals(d.getIdentifier())).findFirst()
                        .orElse(null);
        // Checked after the scan, which can take a while, so a handler disposed meanwhile changes
        // neither status nor properties.
        if (disposed) {
            return;
        }
        if (device == null) {
            updateStatus(ThingStatus.OFFLINE, ThingStatusDetail.COMMUNICATION_ERROR,
                    "Device " + config.identifier + " not found by the scan");
            return;
        }
        DeviceInfo info = device.getDeviceInfo();
        if (info != null) {
            // Starts from the current properties so other entries are kept; String.valueOf writes
            // the text "null" for a missing field.
            Map<String, String> properties = new HashMap<>(editProperties());
            properties.put("model", String.valueOf(info.getNiceModel()));
            properties.put("osVersion", String.valueOf(info.getVersion()));
            properties.put("macAddress", String.valueOf(info.getMac()));
            updateProperties(properties);
        }
        updateStatus(ThingStatus.ONLINE);
        startScanner();
    }

    /**
     * Synchronized with dispose: either dispose has already set disposed and no scanner starts, or
     * the scanner is stored before dispose can stop it.
     */
    private synchronized void startScanner() {
        if (disposed) {
            return;
        }
        // Builds an argument list such as atvscript -i <identifier> --mrp-credentials <value>
        // push_updates, with options in this fixed order.
        List<String> args = new ArrayList<>(List.of("atvscript", "-i", config.identifier));
        addCredentials(args, "--companion-credentials", config.companionCredentials);
        addCredentials(args, "--airplay-credentials", config.airplayCredentials);
        addCredentials(args, "--raop-credentials", config.raopCredentials);
        addCredentials(args, "--mrp-credentials", config.mrpCredentials);
        args.add("push_updates");
        scanner = new PyATV.Scanner(getThing().getUID().toString(), this::pushed, args.toArray(new String[0]));
        scanner.start();
    }

    private static void addCredentials(List<String> args, String option, String credentials) {
        // A null or empty credential leaves out its option as well, so no option is ever passed
        // without a value.
        if (credentials != null && !credentials.isEmpty()) {
            args.add(option);
            args.add(credentials);
        }
    }

    private Boolean pushed(JsonElement json) {
        JsonObject update = json.getAsJsonObject();
        // An update carrying device_state sets all four media channels, and any field that is
        // missing or null becomes UNDEF.
        if (update.has("device_state")) {
            updateState(CHANNEL_STATE, text(update, "device_state"));
            updateState(CHANNEL_TITLE, text(update, "title"));
            updateState(CHANNEL_ARTIST, text(update, "artist"));
            updateState(CHANNEL_ALBUM, text(update, "album"));
        }
        if (update.has("power_state")) {
            // Only the exact text "on" gives ON; any other power_state gives OFF.
            updateState(CHANNEL_POWER, OnOffType.from("on".equals(update.get("power_state").getAsString())));
        }
        return true;
    }

    private static State text(JsonObject update, String key) {
        JsonElement value = update.get(key);
        return value == null || value.isJsonNull() ? UnDefType.UNDEF : new StringType(value.getAsString());
    }

    @Override
    public void handleCommand(ChannelUID channelUID, Command command) {
        // Refresh requests and every channel except command are ignored.
        if (!CHANNEL_COMMAND.equals(channelUID.getId()) || command instanceof RefreshType) {
            return;
        }
        // Runs on the scheduler so that handleCommand returns before atvscript finishes.
        scheduler.execute(() -> {
            JsonObject result = factory.getPyATV().sendCommands(command.toString(), config.identifier, config,
                    JsonObject.class);
            String description = null;
            // Success needs a "result" field equal to "success"; a missing field reads as "" and
            // counts as a failure.
            if (result == null || !"success".equals(result.has("result") ? result.get("result").getAsString() : "")) {
                // A reply without "exception" is also reported as "no answer", the same as no
                // reply.
                String reason = result != null && result.has("exception") ? result.get("exception").getAsString()
                        : "no answer";
                logger.warn("Command '{}' to {} failed: {}", command, config.identifier, reason);
                description = "Command '" + command + "' failed: " + reason;
            }
            // The outcome shows beside ONLINE only; a command that succeeds clears an earlier failure.
            if (getThing().getStatus() == ThingStatus.ONLINE) {
                // A null description clears whatever text an earlier failed command left.
                updateStatus(ThingStatus.ONLINE, ThingStatusDetail.NONE, description);
            }
        });
    }

    @Override
    public synchronized void dispose() {
        // Set before the scanner is stopped, so a connect still running sees it and quits.
        disposed = true;
        if (scanner != null) {
            scanner.stop();
            scanner = null;
        }
        super.dispose();
    }
}

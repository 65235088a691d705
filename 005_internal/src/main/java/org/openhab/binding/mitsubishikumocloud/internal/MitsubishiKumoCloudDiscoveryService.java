package org.openhab.binding.mitsubishikumocloud.internal;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.Validate;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.config.discovery.AbstractDiscoveryService;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.config.discovery.DiscoveryResultBuilder;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingRegistry;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link MitsubishiKumoCloudDiscoveryService} searches for available devices and adds them to the
 * inbox.
 */
public class MitsubishiKumoCloudDiscoveryService extends AbstractDiscoveryService implements ThingHandlerService {

    protected static Logger logger = LoggerFactory.getLogger(MitsubishiKumoCloudDiscoveryService.class);

    MitsubishiKumoCloudAccountHandler bridgeHandler;
    boolean updateAddresses = false;

    private ThingRegistry thingRegistry;

    /**
     * Creates a MitsubishiKumoCloudDiscoveryService with a user defined timeout
     * 
     * @param supportedThingTypes The list of things that the service supports
     * @param timeout the discovery timeout in seconds
     * 
     * @throws IllegalArgumentException if the timeout is negative
     */
    public MitsubishiKumoCloudDiscoveryService(@Nullable Set<ThingTypeUID> supportedThingTypes, int timeout)
            throws IllegalArgumentException {
        super(supportedThingTypes, timeout);
    }

    /**
     * Creates a MitsubishiKumoCloudDiscoveryService with a user defined timeout
     * 
     * @param timeout the discovery timeout in seconds
     * 
     * @throws IllegalArgumentException if the timeout is negative
     */
    public MitsubishiKumoCloudDiscoveryService(int timeout) throws IllegalArgumentException {
        super(timeout);
    }

    /**
     * Creates a MitsubishiKumoCloudDiscoveryService with a 30 second timeout
     * 
     * @throws IllegalArgumentException if the timeout is negative
     */
    public MitsubishiKumoCloudDiscoveryService() throws IllegalArgumentException {
        // Default discovery timeout of 30 seconds.
        super(30);
    }

    /**
     * Start scan for new units on the account.
     */
    @Override
    protected void startScan() {
        // A scan runs a full account refresh, and units found are reported back through
        // unitDiscovered. The cast assumes setThingHandler has received an account handler.
        MitsubishiKumoCloudAccountHandler handler = (MitsubishiKumoCloudAccountHandler) this.getThingHandler();
        handler.updateData();
    }

    /**
     * Set the thing handler for the discovery service
     *
     * @param handler {@link ThingHandler} The account handler
     */
    @Override
    public void setThingHandler(@Nullable ThingHandler handler) {
        // Handlers of other types are ignored and leave the previous bridge handler and registry
        // in place. Registering with the bridge is what lets it call unitDiscovered.
        if (handler instanceof MitsubishiKumoCloudAccountHandler) {
            this.bridgeHandler = (MitsubishiKumoCloudAccountHandler) handler;
            this.bridgeHandler.setDiscoveryService(this);
            this.thingRegistry = this.bridgeHandler.getThingRegistry();
        }
    }

    /**
     * Called by the MitsubishiKumoCloudAccountHandler to initiate discovery of a new unit.
     *
     * @param serial {@link String} The serial number of the unit.
     * @param device {@link Map} String, Object map of the unit's data.
     */
    public void unitDiscovered(String serial, Map device) {
        logger.trace("Got discovered device.");
        @SuppressWarnings("unchecked")
        Map<String, Object> attributes = (Map<String, Object>) device.get("reportedProfile");
        logger.debug("reported Profile: " + attributes);
        String label = String.format("Kumo Cloud (%s)", device.get("label"));

        // Validate.notNull throws NullPointerException when the key is absent, so a unit lacking
        // address, cryptoSerial, unitType or password is not discovered at all.
        String address = Validate.notNull((String) device.get("address"));
        String cryptoSerial = Validate.notNull((String) device.get("cryptoSerial"));

        /*
         * add support for "Kumo Station"
         * present here as unitType="headless"
         */
        String unitType = Validate.notNull((String) device.get("unitType"));
        String password = Validate.notNull((String) device.get("password"));

        /* Create the Unique thing ID from Bridge and device ID */
        ThingUID thingUid;
        // "headless" units become stations, and every other unitType becomes a device. Both are
        // keyed by serial under the bridge UID.
        if ("headless".equals(unitType)) {
            thingUid = new ThingUID(MitsubishiKumoCloudBindingConstants.THING_TYPE_STATION,
                    getThingHandler().getThing().getUID(), serial);
        } else {
            thingUid = new ThingUID(MitsubishiKumoCloudBindingConstants.THING_TYPE_DEVICE,
                    getThingHandler().getThing().getUID(), serial);
        }

        // determine if the device should have its network address updated if it has changed.
        Object v = bridgeHandler.getThing().getConfiguration().get("updateAddresses");
        logger.debug("updateAddresses: " + v);
        // The flag is read from the bridge configuration on every call and may be a Boolean or a
        // string. Any other value keeps what this field held from an earlier call, false at first.
        if (v instanceof Boolean) {
            updateAddresses = (Boolean) v;
        } else if (v instanceof String) {
            updateAddresses = Boolean.parseBoolean((String) v);
        } else {
            logger.warn("Unable to get value of updateAddresses. Won't keep addresses in sync with Kumo Cloud account.");
        }
        if (updateAddresses) {
            logger.debug("Looking to see if this thing exists already.");

            /*
             * If we are looking to update addresses if they have changed, go get the existing Things.
             * If it already exists, update the address and get out. Otherwise, it will fall through to the code below
             * that will trigger inbox containing the discovered device to be displayed appropriately.
             */
            Thing thing = thingRegistry.get(thingUid);
            // An existing thing always ends discovery for this unit, whether or not its address
            // changed or it has a handler, so no inbox entry is raised for it.
            if (thing != null) {
                logger.debug("Already have thing with ID=<" + thingUid + ">");
                Map<String, String> properties = thing.getProperties();
                String thingAddress = properties.get("address");
                if (thingAddress != null) {
                    if (!thingAddress.equals(address)) {
                        logger.debug("ThingAddress=<" + thingAddress + ">, discoveredAddress=<" + address + ">");
                        ThingHandler th = thing.getHandler();
                        if (th != null && (th instanceof MitsubishiKumoCloudBaseHandler)) {
                            logger.debug("attempting to edit the thing.");
                            MitsubishiKumoCloudBaseHandler handler = (MitsubishiKumoCloudBaseHandler) th;
                            handler.updateAddress(address);
                            logger.info("Updated address for existing Device => " + address);
                        }
                    }
                }
                return;
            } else {
                logger.debug("Nope. This should trigger a new inbox entry.");
            }
        }

        /* If there exists no such thing instance, throw a discovery result to the inbox for the new thing. */
        DiscoveryResult discoveryResult = DiscoveryResultBuilder.create(thingUid).withLabel(label)
                .withRepresentationProperty("serial")
                .withBridge(this.getThingHandler().getThing().getUID())
                .withProperty("serial", Validate.notNull(serial)).withProperty("address", address)
                .withProperty("password", password).withProperty("cryptoSerial", cryptoSerial)
                .withProperty("label", label).withProperty("unitType", unitType).withProperties(attributes).build();

        logger.trace("New Kumo device discovered with ID=<{}>", serial);
        thingDiscovered(discoveryResult);
    }

    /**
     * Returns the account handler to the {@link ThingHandlerService}
     *
     * @return The {@link ThingHandlerService} account handler
     */
    @Override
    public @Nullable ThingHandler getThingHandler() {
        return bridgeHandler;
    }

    @Override
    public void activate() {
        logger.debug("MitsubishiKumoCloudDiscoveryService activate");
        ThingHandlerService.super.activate();
    }

    @Override
    public void deactivate() {
        logger.debug("MitsubishiKumoCloudDiscoveryService deactivate");
        ThingHandlerService.super.deactivate();
    }
}

/*
 * Holds the identifiers the binding shares: its id, the thing type UIDs grouped into bridge,
 * discoverable-bridge and device sets, and cloud base URLs by key. The handler factory checks
 * incoming thing types against these sets and then picks a device handler from the leading letters
 * of the type id. A new device type therefore needs an entry here and a prefix the factory tests.
 */
package org.openhab.binding.wundasmart.internal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;

/**
 * The {@link WundaSmartBindingConstants} class defines common constants, which are
 * used across the whole binding.
 */
@NonNullByDefault
public class WundaSmartBindingConstants {

    public static final String BINDING_ID = "wundasmart";

    // Bridge account thing type
    public static final ThingTypeUID BRIDGE_ACCOUNT = new ThingTypeUID(BINDING_ID, "account");
    // Bridge thing types
    public static final ThingTypeUID BRIDGE_BERO = new ThingTypeUID(BINDING_ID, "bero");
    public static final ThingTypeUID BRIDGE_BERO_LTS = new ThingTypeUID(BINDING_ID, "bero_lts");
    public static final ThingTypeUID BRIDGE_FUSIONELITE = new ThingTypeUID(BINDING_ID, "fusionelite");
    public static final ThingTypeUID BRIDGE_WUNDA = new ThingTypeUID(BINDING_ID, "wunda");

    /**
     * Five bridge types, the account type included, and each of them gets the bridge handler in
     * the factory.
     */
    public static final Set<ThingTypeUID> SUPPORTED_BRIDGE_THING_TYPES_UIDS = Collections.unmodifiableSet(Stream
            .of(BRIDGE_ACCOUNT, BRIDGE_BERO, BRIDGE_BERO_LTS, BRIDGE_FUSIONELITE, BRIDGE_WUNDA)
            .collect(Collectors.toSet()));

    /**
     * The same as the bridge set without the account type, so it has four entries.
     */
    public static final Set<ThingTypeUID> DISCOVERABLE_BRIDGE_THING_TYPES_UIDS = Collections
            .unmodifiableSet(Stream.of(BRIDGE_BERO, BRIDGE_BERO_LTS, BRIDGE_FUSIONELITE, BRIDGE_WUNDA)
                    .collect(Collectors.toSet()));

    /**
     * The factory matches these ids by prefix, so the three BT ids share one handler and the four
     * ROOM ids share another.
     */
    public static final Set<ThingTypeUID> SUPPORTED_DEVICE_THING_TYPES_UIDS = Collections
            .unmodifiableSet(Stream.of( //
                    new ThingTypeUID(BINDING_ID, "BP"), //
                    new ThingTypeUID(BINDING_ID, "BT"), new ThingTypeUID(BINDING_ID, "BT1"),
                    new ThingTypeUID(BINDING_ID, "BT6"), //
                    new ThingTypeUID(BINDING_ID, "HB"),
                    new ThingTypeUID(BINDING_ID, "ROOM_bero"), new ThingTypeUID(BINDING_ID, "ROOM_bero_lts"),
                    new ThingTypeUID(BINDING_ID, "ROOM_fusionelite"), new ThingTypeUID(BINDING_ID, "ROOM_wunda"), //
                    new ThingTypeUID(BINDING_ID, "TH")) //
                    .collect(Collectors.toSet()));

    /**
     * Each URL ends in '?', so callers append a query or a plain word directly. For example, base
     * plus "login" gives a URL ending in "?login". The map is filled by an initializer block and
     * then wrapped read-only.
     */
    public static final Map<String, String> CLOUD_BASE_URL = Collections.unmodifiableMap(new HashMap<String, String>() {
        // The anonymous HashMap subclass is Serializable, so it declares its own version id.
        private static final long serialVersionUID = 1L;
        {
            put("AEA", "https://panel.aeaenergy.ie/api/api_mobile.php?");
            put("BERO", "https://api.mybero.com/1.0/api_mobile.php?");
            put("WUNDA", "https://wunda.azurewebsites.net/api/1.1/?");
        }
    });

}

/*
 * Holds the identifiers the Pleos factory and handlers share: the binding id, the two thing type
 * UIDs built from it, a configuration key and the history channel ids.
 */
package org.openhab.binding.pleos.internal;

import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;

/**
 * Static identifiers shared by all Pleos handlers.
 */
@NonNullByDefault
public class PleosBindingConstants {

    public static final String BINDING_ID = "pleos";

    public static final ThingTypeUID THING_TYPE_ACCOUNT = new ThingTypeUID(BINDING_ID, "account");
    public static final ThingTypeUID THING_TYPE_VEHICLE = new ThingTypeUID(BINDING_ID, "vehicle");
    /**
     * The factory's supportsThingType answers from this set, so a new thing type must be added
     * here as well as in createHandler.
     */
    public static final Set<ThingTypeUID> SUPPORTED_THING_TYPES = Set.of(THING_TYPE_ACCOUNT, THING_TYPE_VEHICLE);

    public static final String CONFIG_VIN = "vin";

    public static final String CHANNEL_HISTORY_BACKFILL = "history#backfill";
    public static final String CHANNEL_HISTORY_STATUS = "history#status";
    public static final String CHANNEL_HISTORY_PROGRESS = "history#progress";
    public static final String CHANNEL_HISTORY_SOURCE_RECORDS = "history#sourceRecords";

    private PleosBindingConstants() {
    }
}

/*
 * Holds the binding id and the two thing type UIDs, account bridge and meter, that the handler
 * factory checks incoming things against.
 */
package org.openhab.binding.ablesio.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.core.thing.ThingTypeUID;

/**
 * Die Konstanten des ablesio-Bindings.
 */
@NonNullByDefault
public class AblesioBindingConstants {

    public static final String BINDING_ID = "ablesio";

    public static final ThingTypeUID THING_TYPE_ACCOUNT = new ThingTypeUID(BINDING_ID, "account");
    public static final ThingTypeUID THING_TYPE_METER = new ThingTypeUID(BINDING_ID, "meter");
}

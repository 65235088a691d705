/*
 * Holds the handler that the host sets and gives it back from getThingHandler, so the Barometer
 * thing has an actions service in the tinkerforge scope.
 */
package org.openhab.binding.tinkerforge.internal.device;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.binding.ThingActions;
import org.openhab.core.thing.binding.ThingActionsScope;
import org.openhab.core.thing.binding.ThingHandler;

/**
 * Rule actions of the Barometer Bricklet: it has none of its own.
 */
@ThingActionsScope(name = "tinkerforge")
@NonNullByDefault
public class BrickletBarometerActions implements ThingActions {

    /**
     * Null before the first setThingHandler call, and after one passing null.
     */
    private @Nullable ThingHandler handler;

    @Override
    public void setThingHandler(@Nullable ThingHandler handler) {
        this.handler = handler;
    }

    @Override
    public @Nullable ThingHandler getThingHandler() {
        return handler;
    }
}

/*
 * Creates one AppleTVHandler per device thing and gives each handler this factory, through which
 * it reaches the single PyATV shared by all handlers. That PyATV is built on a cached thread pool
 * the factory owns, and deactivate shuts the pool down.
 */
package org.openhab.binding.appletv.internal;

import static org.openhab.binding.appletv.internal.AppleTVBindingConstants.THING_TYPE_APPLETV;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.Thing;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.binding.BaseThingHandlerFactory;
import org.openhab.core.thing.binding.ThingHandler;
import org.openhab.core.thing.binding.ThingHandlerFactory;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * Creates the Apple TV handlers; they share one PyATV.
 */
@Component(configurationPid = "binding.appletv", service = ThingHandlerFactory.class)
public class AppleTVHandlerFactory extends BaseThingHandlerFactory {

    /**
     * A cached pool adds threads as tasks arrive and reuses idle ones, so each concurrent task
     * gets a thread of its own.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final PyATV pyATV = new PyATV(executor);

    @Override
    public boolean supportsThingType(ThingTypeUID thingTypeUID) {
        return THING_TYPE_APPLETV.equals(thingTypeUID);
    }

    @Override
    protected @Nullable ThingHandler createHandler(Thing thing) {
        return THING_TYPE_APPLETV.equals(thing.getThingTypeUID()) ? new AppleTVHandler(thing, this) : null;
    }

    public PyATV getPyATV() {
        return pyATV;
    }

    @Deactivate
    public void deactivate() {
        // shutdownNow interrupts any tasks still running and drops the ones queued.
        executor.shutdownNow();
    }
}

/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.discovery;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;

/**
 * A scan runs startScan on the caller's thread; each thingDiscovered goes to the listeners.
 */
@NonNullByDefault
public abstract class AbstractDiscoveryService implements DiscoveryService {

    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "discovery");
        thread.setDaemon(true);
        return thread;
    });

    protected final ScheduledExecutorService scheduler = SCHEDULER;
    private final Set<ThingTypeUID> supportedThingTypes;
    private final Set<DiscoveryListener> listeners = new CopyOnWriteArraySet<>();
    protected final int timeout;
    protected final boolean backgroundDiscoveryEnabled;

    public AbstractDiscoveryService(@Nullable Set<ThingTypeUID> supportedThingTypes, int timeout,
            boolean backgroundDiscoveryEnabledByDefault) {
        this.supportedThingTypes = supportedThingTypes == null ? Set.of() : Set.copyOf(supportedThingTypes);
        this.timeout = timeout;
        this.backgroundDiscoveryEnabled = backgroundDiscoveryEnabledByDefault;
    }

    public AbstractDiscoveryService(@Nullable Set<ThingTypeUID> supportedThingTypes, int timeout) {
        this(supportedThingTypes, timeout, true);
    }

    public AbstractDiscoveryService(int timeout) {
        this(null, timeout);
    }

    @Override
    public Set<ThingTypeUID> getSupportedThingTypes() {
        return supportedThingTypes;
    }

    @Override
    public void startScan(@Nullable ScanListener listener) {
        try {
            startScan();
            if (listener != null) {
                // onFinished comes as soon as startScan returns, while openHAB's service calls it
                // only when the scan stops after its timeout, so results a scan sends later still
                // fall inside it there.
                listener.onFinished();
            }
        } catch (RuntimeException e) {
            if (listener == null) {
                throw e;
            }
            listener.onErrorOccurred(e);
        }
    }

    protected abstract void startScan();

    protected void startBackgroundDiscovery() {
    }

    protected void stopBackgroundDiscovery() {
    }

    @Override
    public void addDiscoveryListener(DiscoveryListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDiscoveryListener(DiscoveryListener listener) {
        listeners.remove(listener);
    }

    protected void thingDiscovered(DiscoveryResult discoveryResult) {
        listeners.forEach(listener -> listener.thingDiscovered(this, discoveryResult));
    }

    protected void thingRemoved(ThingUID thingUID) {
        listeners.forEach(listener -> listener.thingRemoved(this, thingUID));
    }
}

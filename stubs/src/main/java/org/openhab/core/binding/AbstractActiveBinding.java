/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.binding;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArraySet;

import org.openhab.core.types.Command;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A binding with a refresh thread: once it is properly configured, execute() runs every getRefreshInterval()
 * milliseconds until it is deactivated. Commands for items reach it through receiveCommand.
 */
public abstract class AbstractActiveBinding<P extends BindingProvider> {

    private final Logger logger = LoggerFactory.getLogger(AbstractActiveBinding.class);

    protected final Collection<P> providers = new CopyOnWriteArraySet<>();

    private volatile Thread refreshThread;

    public void addBindingProvider(P provider) {
        providers.add(provider);
    }

    public void receiveCommand(String itemName, Command command) {
        internalReceiveCommand(itemName, command);
    }

    protected void internalReceiveCommand(String itemName, Command command) {
    }

    protected synchronized void setProperlyConfigured(boolean properlyConfigured) {
        if (!properlyConfigured) {
            refreshThread = null;
        } else if (refreshThread == null) {
            Thread thread = new Thread(this::refresh, getName());
            thread.setDaemon(true);
            refreshThread = thread;
            thread.start();
        }
    }

    public void deactivate() {
        setProperlyConfigured(false);
    }

    private void refresh() {
        while (refreshThread == Thread.currentThread()) {
            try {
                execute();
            } catch (RuntimeException e) {
                logger.error("Error while executing {}", getName(), e);
            }
            try {
                Thread.sleep(getRefreshInterval());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected abstract void execute();

    protected abstract long getRefreshInterval();

    protected abstract String getName();
}

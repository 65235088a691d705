package org.openhab.binding.tinkerforge.internal.device;

import java.util.function.Consumer;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A listener added to a device, with the call that removes it again.
 */
@NonNullByDefault
public class ListenerReg<T> {
    private final T listener;
    private final Consumer<T> toRemove;

    public ListenerReg(T listener, Consumer<T> toRemove) {
        this.listener = listener;
        this.toRemove = toRemove;
    }

    public void deregister() {
        toRemove.accept(listener);
    }
}

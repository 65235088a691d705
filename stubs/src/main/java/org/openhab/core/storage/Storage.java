/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.storage;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A named key-value store of the host.
 */
@NonNullByDefault
public interface Storage<T> {

    /** @return the value stored before */
    @Nullable
    T put(String key, @Nullable T value);

    /** @return the value removed */
    @Nullable
    T remove(String key);

    @Nullable
    T get(String key);
}

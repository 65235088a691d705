/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.storage;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Hands out the host's storages by name; the same name gives the same storage.
 */
@NonNullByDefault
public interface StorageService {

    <T> Storage<T> getStorage(String name, @Nullable ClassLoader classLoader);
}

package org.openhab.binding.veluxactive.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Module metadata with its home, room and bridge.
 */
@NonNullByDefault
public record ModuleInfo(String homeId, String moduleId, String name, ModuleType type, @Nullable String roomId,
        @Nullable String roomName, @Nullable String bridgeId) {
}

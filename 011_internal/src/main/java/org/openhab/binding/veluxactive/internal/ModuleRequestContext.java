/*
 * Immutable record that ties a module handler to its home and module ids, a generation number and
 * an optional parent context of the same type.
 */
package org.openhab.binding.veluxactive.internal;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.handler.VeluxActiveModuleHandler;

@NonNullByDefault
public record ModuleRequestContext(VeluxActiveModuleHandler handler, String homeId, String moduleId, long generation,
        @Nullable ModuleRequestContext parent) {
}

package org.openhab.binding.veluxactive.internal.api.dto;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * API error for a module, or for the whole home when it has no id.
 */
@NonNullByDefault
public class ModuleError {
    /**
     * A null id marks an error for the whole home. HomeStatus.error falls back to it.
     */
    public @Nullable String id;
    public @Nullable Integer code;
    public @Nullable String message;
}

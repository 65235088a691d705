package org.openhab.binding.veluxactive.internal.config;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Module configuration for a Velux Active thing.
 *
 */
@NonNullByDefault
public class VeluxActiveModuleConfiguration {
    /**
     * Defaults to empty rather than null until the thing is configured.
     */
    public String moduleId = "";
}

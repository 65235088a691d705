/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A group that parameters join by its name (shown by a user interface only).
 */
@NonNullByDefault
public class ConfigDescriptionParameterGroup {

    public ConfigDescriptionParameterGroup(String name, String context, boolean advanced, String label,
            String description) {
    }
}

/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * A value a parameter may take, with its label (shown by a user interface only).
 */
@NonNullByDefault
public class ParameterOption {

    public ParameterOption(String value, String label) {
    }
}

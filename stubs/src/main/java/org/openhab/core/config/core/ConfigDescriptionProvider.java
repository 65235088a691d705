/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core;

import java.net.URI;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Hands the host the config descriptions of a binding, by URI.
 */
@NonNullByDefault
public interface ConfigDescriptionProvider {

    @Nullable
    ConfigDescription getConfigDescription(URI uri, @Nullable Locale locale);
}

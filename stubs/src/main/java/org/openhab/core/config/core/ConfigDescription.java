/* Stand-in for the host's API (org.openhab.core): only what the parts call. */
package org.openhab.core.config.core;

import java.net.URI;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The parameters a thing's or a channel's configuration takes, under its URI.
 */
@NonNullByDefault
public class ConfigDescription {

    private final URI uri;
    private final List<ConfigDescriptionParameter> parameters;

    ConfigDescription(URI uri, List<ConfigDescriptionParameter> parameters) {
        this.uri = uri;
        this.parameters = List.copyOf(parameters);
    }

    public URI getUID() {
        return uri;
    }

    public List<ConfigDescriptionParameter> getParameters() {
        return parameters;
    }
}

package org.openhab.binding.veluxactive.internal.config;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Account configuration for Velux Active.
 *
 */
@NonNullByDefault
public record VeluxActiveAccountConfiguration(String username, String password, int refreshInterval) {

    public static final int MINIMUM_REFRESH_INTERVAL = 30;
    public static final int DEFAULT_REFRESH_INTERVAL = 60;

    public VeluxActiveAccountConfiguration {
        // Null credentials become empty strings, so isComplete and hasSameCredentials never see
        // null.
        username = username != null ? username : "";
        password = password != null ? password : "";
        // Zero or negative intervals become the 60-second default; any positive value passes
        // through unchanged.
        refreshInterval = refreshInterval > 0 ? refreshInterval : DEFAULT_REFRESH_INTERVAL;
    }

    /** Returns whether user name and password were both supplied. */
    public boolean isComplete() {
        return !username.isBlank() && !password.isBlank();
    }

    /** Returns whether two value objects contain the same credentials. */
    public boolean hasSameCredentials(VeluxActiveAccountConfiguration other) {
        return username.equals(other.username) && password.equals(other.password);
    }
}

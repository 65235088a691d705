/*
 * Bridge settings with defaults; isValid requires a positive port and a non-blank hostname and
 * token, while callbackUrl and preAnnounce stay optional.
 */
package org.openhab.binding.musicassistant.internal.config;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class MusicAssistantBridgeConfiguration {
    public String hostname = "";
    public int port = 8095;
    public String token = "";
    public String callbackUrl = "";
    public boolean preAnnounce = false;

    public boolean isValid() {
        return port > 0 && !hostname.isBlank() && !token.isBlank();
    }
}

/*
 * Player thing setting: the Music Assistant player id, empty by default.
 */
package org.openhab.binding.musicassistant.internal.config;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault
public class MusicAssistantPlayerConfiguration {
    public String playerId = "";
}

/*
 * Player snapshot decoded by Gson from snake_case JSON keys. Strings default to empty, and
 * playbackState defaults to idle, when the key is absent. Optional numbers and flags use boxed
 * types so a missing value stays null and can be told apart from zero or false. available and
 * enabled are primitives and read false when missing.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class PlayerDto {
    @SerializedName("player_id")
    public String playerId = "";
    public String name = "";
    public boolean available;
    public boolean enabled;
    public @Nullable Boolean powered;
    @SerializedName("playback_state")
    public String playbackState = "idle";
    @SerializedName("volume_level")
    public @Nullable Integer volumeLevel;
    @SerializedName("volume_muted")
    public @Nullable Boolean volumeMuted;
    @SerializedName("elapsed_time")
    public @Nullable Double elapsedTime;
    @SerializedName("elapsed_time_last_updated")
    public @Nullable Double elapsedTimeLastUpdated;
    @SerializedName("current_media")
    public @Nullable PlayerMediaDto currentMedia;
    public String provider = "";
    public String type = "";
    @SerializedName("device_info")
    public @Nullable DeviceInfoDto deviceInfo;
}

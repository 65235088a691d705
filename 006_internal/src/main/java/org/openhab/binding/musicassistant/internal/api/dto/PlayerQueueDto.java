/*
 * Queue state of a player. shuffleEnabled reads false and repeatMode reads "off" when absent, and
 * both elapsed fields are nullable. The next track is reached through nextItem.mediaItem, and
 * either link can be null.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class PlayerQueueDto {
    @SerializedName("queue_id")
    public String queueId = "";
    @SerializedName("shuffle_enabled")
    public boolean shuffleEnabled;
    @SerializedName("repeat_mode")
    public String repeatMode = "off";
    @SerializedName("elapsed_time")
    public @Nullable Double elapsedTime;
    @SerializedName("elapsed_time_last_updated")
    public @Nullable Double elapsedTimeLastUpdated;
    @SerializedName("next_item")
    public @Nullable QueueItemDto nextItem;
}

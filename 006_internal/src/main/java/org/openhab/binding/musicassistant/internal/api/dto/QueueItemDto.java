/*
 * Wraps a queue entry's track under the media_item key. mediaItem is null when that key is absent
 * or null.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class QueueItemDto {
    @SerializedName("media_item")
    public @Nullable TrackDto mediaItem;
}

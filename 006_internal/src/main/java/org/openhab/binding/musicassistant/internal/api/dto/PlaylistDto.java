/*
 * One playlist entry. itemId, name and uri are all nullable with no defaults, so a partial entry
 * decodes with nulls instead of failing.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class PlaylistDto {
    @SerializedName("item_id")
    public @Nullable String itemId;
    public @Nullable String name;
    public @Nullable String uri;
}

/*
 * What a player is currently playing. uri defaults to empty, while title, artist, album, image URL
 * and duration are null when omitted, so readers must check each one before use.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class PlayerMediaDto {
    public String uri = "";
    public @Nullable String title;
    public @Nullable String artist;
    public @Nullable String album;
    @SerializedName("image_url")
    public @Nullable String imageUrl;
    public @Nullable Integer duration;
}

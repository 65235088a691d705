/*
 * Track details inside a queue item: name, artist list, album reference and duration. Any of these
 * may be null, including the artists list itself.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class TrackDto {
    public @Nullable String name;
    public @Nullable List<ItemMappingDto> artists;
    public @Nullable ItemMappingDto album;
    public @Nullable Integer duration;
}

/*
 * Name-only reference used for a track's artists and album. name is null when the server omits it.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class ItemMappingDto {
    public @Nullable String name;
}

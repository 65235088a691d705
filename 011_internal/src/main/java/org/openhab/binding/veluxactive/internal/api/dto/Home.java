/*
 * Gson target for one home. The modules and rooms lists may be absent or may hold null entries, so
 * readers check both the list and each element.
 */
package org.openhab.binding.veluxactive.internal.api.dto;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One API home with its modules and rooms.
 */
@NonNullByDefault
public class Home {
    public @Nullable String id;
    public @Nullable String name;
    public @Nullable String timezone;
    public @Nullable List<@Nullable Module> modules;
    public @Nullable List<@Nullable Room> rooms;
}

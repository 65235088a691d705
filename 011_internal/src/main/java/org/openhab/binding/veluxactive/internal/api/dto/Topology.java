/*
 * Gson target for the topology reply: a nullable list of homes whose entries may themselves be
 * null.
 */
package org.openhab.binding.veluxactive.internal.api.dto;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Topology response.
 */
@NonNullByDefault
public class Topology {
    public @Nullable List<@Nullable Home> homes;
}

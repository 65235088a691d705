/*
 * Gson target for the outer JSON of an API reply. Body and error stay raw JsonElement trees, so
 * callers can decode them into the matching type afterwards.
 */
package org.openhab.binding.veluxactive.internal.api.dto;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Common VELUX ACTIVE API response envelope.
 */
@NonNullByDefault
public class ApiResponse {
    public @Nullable String status;
    @SerializedName("time_server")
    public @Nullable Long timeServer;
    public @Nullable JsonElement body;
    public @Nullable JsonElement error;
}

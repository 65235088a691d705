/*
 * Server push event. event names the kind and objectId the target. data stays a raw JsonElement,
 * so its shape is decided by whoever handles the event, and it may be null.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class EventMessageDto {
    public String event = "";
    @SerializedName("object_id")
    public String objectId = "";
    public @Nullable JsonElement data;
}

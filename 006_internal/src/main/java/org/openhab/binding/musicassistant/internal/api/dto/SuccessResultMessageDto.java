/*
 * Successful reply to a command, matched by message_id. result is kept as a raw JsonElement whose
 * shape depends on the command, and it may be null.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class SuccessResultMessageDto {
    @SerializedName("message_id")
    public String messageId = "";
    public @Nullable JsonElement result;
}

/*
 * Outgoing command envelope for Gson. message_id pairs it with the reply DTOs carrying the same
 * key, command names the call, and args may be any object. With default Gson settings, a null args
 * is left out.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class CommandMessageDto {
    @SerializedName("message_id")
    public String messageId = "";
    public String command = "";
    @SerializedName("args")
    public @Nullable Object args;
}

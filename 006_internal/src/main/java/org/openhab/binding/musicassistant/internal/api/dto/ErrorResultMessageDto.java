/*
 * Error reply to a command, matched to it by message_id. errorCode decodes to 0 when absent,
 * details may be null, and the constants define -1 as a client-side error code.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

@NonNullByDefault({})
public class ErrorResultMessageDto {
    @SerializedName("message_id")
    public String messageId = "";
    @SerializedName("error_code")
    public int errorCode;
    public @Nullable String details;
}

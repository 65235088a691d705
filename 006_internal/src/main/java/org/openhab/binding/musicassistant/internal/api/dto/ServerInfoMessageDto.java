/*
 * Server greeting with identity, version and status strings plus two schema numbers. Both schema
 * numbers decode to 0 when absent, which is below the constants' MIN_SUPPORTED_SCHEMA_VERSION of
 * 28.
 */
package org.openhab.binding.musicassistant.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;

@NonNullByDefault({})
public class ServerInfoMessageDto {
    @SerializedName("server_id")
    public String serverId = "";
    @SerializedName("server_version")
    public String serverVersion = "";
    @SerializedName("schema_version")
    public int schemaVersion;
    @SerializedName("min_supported_schema_version")
    public int minSupportedSchemaVersion;
    public String status = "";
}

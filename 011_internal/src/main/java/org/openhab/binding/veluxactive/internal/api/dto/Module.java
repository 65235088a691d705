/*
 * Gson target for one module of any family, so one class carries gateway, opening and sensor
 * fields. Every field is a boxed or reference type, so a key missing from the JSON leaves null
 * rather than zero or false. Readers must check for null before unboxing.
 */
package org.openhab.binding.veluxactive.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.veluxactive.internal.api.ModuleType;

/**
 * Single VELUX ACTIVE module.
 */
@NonNullByDefault
public class Module {
    public @Nullable String id;
    public @Nullable String name;
    /**
     * Decoded through ModuleType's serialized codes, so an unrecognized code leaves this null.
     */
    public @Nullable ModuleType type;
    public @Nullable String bridge;
    @SerializedName("modules_bridged")
    public @Nullable List<String> modulesBridged;
    @SerializedName("room_id")
    public @Nullable String roomId;
    /**
     * These flags are Boolean objects. Null means the key was absent, and unboxing it directly
     * throws NullPointerException.
     */
    public @Nullable Boolean reachable;
    public @Nullable Boolean busy;
    public @Nullable Boolean calibrating;
    @SerializedName("firmware_revision_netatmo")
    public @Nullable Integer firmwareRevisionNetatmo;
    @SerializedName("firmware_revision_thirdparty")
    public @Nullable String firmwareRevisionThirdparty;
    @SerializedName("firmware_revision")
    public @Nullable Integer firmwareRevision;
    @SerializedName("hardware_version")
    public @Nullable Integer hardwareVersion;
    @SerializedName("is_raining")
    public @Nullable Boolean isRaining;
    @SerializedName("last_reset_type")
    public @Nullable String lastResetType;
    /**
     * Long rather than Integer, so values beyond the int range still fit.
     */
    @SerializedName("last_seen")
    public @Nullable Long lastSeen;
    public @Nullable Boolean locked;
    public @Nullable Boolean locking;
    public @Nullable String pairing;
    public @Nullable Boolean secure;
    @SerializedName("wifi_strength")
    public @Nullable Integer wifiStrength;
    @SerializedName("wifi_state")
    public @Nullable String wifiState;

    /**
     * Positions are kept as the raw integers from the JSON. Nothing here checks or scales their
     * range, so clamping falls to the reader.
     */
    @SerializedName("current_position")
    public @Nullable Integer currentPosition;
    @SerializedName("target_position")
    public @Nullable Integer targetPosition;
    public @Nullable String manufacturer;
    public @Nullable String mode;
    @SerializedName("rain_position")
    public @Nullable Integer rainPosition;
    @SerializedName("secure_position")
    public @Nullable Integer securePosition;
    public @Nullable Boolean silent;
    @SerializedName("velux_type")
    public @Nullable String veluxType;
    /**
     * battery_level and battery_percent are separate keys read into separate fields. Neither is
     * derived from the other here.
     */
    @SerializedName("battery_level")
    public @Nullable Integer batteryLevel;
    @SerializedName("battery_percent")
    public @Nullable Integer batteryPercent;
    @SerializedName("rf_strength")
    public @Nullable Integer rfStrength;
    @SerializedName("battery_state")
    public @Nullable String batteryState;
    @SerializedName("rf_state")
    public @Nullable String rfState;
}

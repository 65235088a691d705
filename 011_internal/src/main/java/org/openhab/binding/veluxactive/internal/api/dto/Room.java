/*
 * Gson target for one room. It combines identity, module membership, current climate readings and
 * comfort limits, and every value is nullable.
 */
package org.openhab.binding.veluxactive.internal.api.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * VELUX ACTIVE room metadata.
 */
@NonNullByDefault
public class Room {
    public @Nullable String id;
    public @Nullable String name;
    public @Nullable String type;
    /**
     * module_ids and modules are read into two independent lists. Neither is filled from the
     * other, so membership may appear in either.
     */
    @SerializedName("module_ids")
    public @Nullable List<String> moduleIds;
    public @Nullable List<String> modules;
    @SerializedName("air_quality")
    public @Nullable Integer airQuality;
    @SerializedName("algo_status")
    public @Nullable Integer algoStatus;
    @SerializedName("auto_close_ts")
    public @Nullable Long autoCloseTs;
    /**
     * Readings are Integer, so a fractional JSON value such as 21.5 makes Gson throw instead of
     * rounding.
     */
    public @Nullable Integer co2;
    public @Nullable Integer humidity;
    public @Nullable Integer lux;
    @SerializedName("max_comfort_co2")
    public @Nullable Integer maxComfortCo2;
    @SerializedName("max_comfort_humidity")
    public @Nullable Integer maxComfortHumidity;
    @SerializedName("max_comfort_temperature")
    public @Nullable Integer maxComfortTemperature;
    @SerializedName("min_comfort_humidity")
    public @Nullable Integer minComfortHumidity;
    @SerializedName("min_comfort_temperature")
    public @Nullable Integer minComfortTemperature;
    public @Nullable Integer temperature;
}

/*
 * Maps the API's module type codes to module families through Gson's SerializedName, and gives
 * each family a readable default name.
 */
package org.openhab.binding.veluxactive.internal.api;

import com.google.gson.annotations.SerializedName;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * API-level VELUX ACTIVE module families.
 */
@NonNullByDefault
public enum ModuleType {
    /**
     * Gson reads the code "NXG" into GATEWAY. A code not listed here deserializes to null, not to
     * an exception.
     */
    @SerializedName("NXG")
    GATEWAY("VELUX Gateway"),
    @SerializedName("NXS")
    INDOOR_SENSOR("VELUX Indoor Climate Sensor"),
    @SerializedName("NXD")
    DEPARTURE_SWITCH("VELUX Departure Switch"),
    @SerializedName("NXO")
    OPENING("VELUX Window/Cover");

    private final String defaultName;

    ModuleType(String defaultName) {
        this.defaultName = defaultName;
    }

    public String defaultName() {
        return defaultName;
    }
}

/*
 * Maps the numeric type code reported by the battery to the per-module layout: cell count,
 * temperature sensors and nominal capacity. fromCode falls back to UNSUPPORTED, and its zero
 * counts make hasCellDetails false and every derived cell or sensor count zero.
 */
package org.openhab.binding.bydbatterybox.internal.dto;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * The battery-module type of the Battery-Box.
 */
@NonNullByDefault
public enum BatteryType {

    /** HVM module: 16 cells, 8 temperature sensors, 2'760 Wh nominal capacity. */
    HVM(1, 16, 8, 2760),
    /** HVS module: 32 cells, 12 temperature sensors, 2'560 Wh nominal capacity. */
    HVS(2, 32, 12, 2560),
    /**
     * Fallback for any unknown code; its zero cell count is what hasCellDetails tests.
     */
    UNSUPPORTED(-1, 0, 0, 0);

    private final int code;
    private final int cellsPerModule;
    private final int temperatureSensorsPerModule;
    private final int moduleCapacityWh;

    BatteryType(int code, int cellsPerModule, int temperatureSensorsPerModule, int moduleCapacityWh) {
        this.code = code;
        this.cellsPerModule = cellsPerModule;
        this.temperatureSensorsPerModule = temperatureSensorsPerModule;
        this.moduleCapacityWh = moduleCapacityWh;
    }

    /**
     * Linear search over all constants, so an unknown code such as 3, and -1 itself, both yield
     * UNSUPPORTED.
     */
    public static BatteryType fromCode(int code) {
        for (BatteryType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return UNSUPPORTED;
    }

    public int getCellsPerModule() {
        return cellsPerModule;
    }

    public int getTemperatureSensorsPerModule() {
        return temperatureSensorsPerModule;
    }

    public int getModuleCapacityWh() {
        return moduleCapacityWh;
    }

    /** Whether this battery type has per-cell details. */
    public boolean hasCellDetails() {
        // False only for UNSUPPORTED among the shown constants.
        return cellsPerModule > 0;
    }
}

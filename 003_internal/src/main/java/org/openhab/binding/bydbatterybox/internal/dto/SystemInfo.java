/*
 * Immutable snapshot of system details, firmware versions and layout. Its derived methods turn the
 * tower layout into per-tower counts by combining modulesPerTower with the module layout of
 * batteryType, then clamp them to the fixed maximums. Cells are split into a first pass of up to
 * FIRST_PASS_CELLS and a second pass that covers the rest up to MAX_CELLS.
 */
package org.openhab.binding.bydbatterybox.internal.dto;

import java.time.LocalDateTime;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * Battery-Box system details and firmware versions.
 *
 * @param serialNumber battery-system serial number
 * @param activeBmuSection currently active BMU firmware section, 'A' or 'B'
 * @param activeBmsSection currently active BMS firmware section
 * @param towers number of battery towers
 * @param clock battery-system clock, null if unavailable
 */
@NonNullByDefault
public record SystemInfo(String serialNumber, String bmuFirmwareA, String bmuFirmwareB,
        char activeBmuSection, String bmsFirmware, char activeBmsSection, int inverterType, int towers,
        int modulesPerTower, BatteryType batteryType, int batteryTypeCode, int application, int phase,
        @Nullable LocalDateTime clock) {

    /** Maximum number of cells read per tower. */
    public static final int MAX_CELLS = 160;
    /** Maximum number of temperature sensors per tower. */
    public static final int MAX_TEMPERATURE_SENSORS = 64;

    /**
     * Maximum number of cells per tower that are read in the first pass.
     */
    public static final int FIRST_PASS_CELLS = 128;

    /**
     * @return firmware version of the active BMU section, with the section letter appended
     */
    public String activeBmuFirmware() {
        // Any section other than 'A' selects bmuFirmwareB; the letter is always appended, giving
        // for example the B version followed by "-B".
        final String firmware = (activeBmuSection == 'A') ? bmuFirmwareA : bmuFirmwareB;
        return firmware + "-" + activeBmuSection;
    }

    /** @return total cell count of one battery tower */
    public int cellsPerTower() {
        // For example, 5 HVS modules give 5 × 32 = 160 cells; UNSUPPORTED always gives 0.
        return modulesPerTower * batteryType.getCellsPerModule();
    }

    /** First-pass cell count of one tower - see {@link #FIRST_PASS_CELLS}. */
    public int firstPassCellsPerTower() {
        // 160 cells give min(128, 160) = 128; 3 HVM modules give 48 cells, all in the first pass.
        return Math.min(FIRST_PASS_CELLS, cellsPerTower());
    }

    /** Second-pass cell count of one tower. */
    public int secondPassCellsPerTower() {
        // 160 cells leave 160 − 128 = 32 for the second pass and 48 cells leave 0; with 8 HVS
        // modules (256 cells) it is still 160 − 128 = 32, so cells beyond MAX_CELLS are in neither
        // pass.
        return Math.min(MAX_CELLS, cellsPerTower()) - firstPassCellsPerTower();
    }

    /** Temperature-sensor count of one tower, clamped to the supported maximum. */
    public int temperatureSensorsPerTower() {
        // For example, 8 HVS modules give 96 sensors, clamped to 64.
        return Math.min(MAX_TEMPERATURE_SENSORS, modulesPerTower * batteryType.getTemperatureSensorsPerModule());
    }
}

package org.openhab.binding.bydbatterybox.internal.dto;

import java.math.BigDecimal;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Battery-Box system status.
 *
 * @param maxCellVoltage highest cell voltage
 * @param minCellVoltage lowest cell voltage
 * @param errorBits raw error bitmask
 * @param outputVoltage output voltage
 */
@NonNullByDefault
public record SystemStatus(int stateOfCharge, BigDecimal maxCellVoltage, BigDecimal minCellVoltage,
        int stateOfHealth, BigDecimal current, BigDecimal voltage, int maxCellTemperature, int minCellTemperature,
        int bmuTemperature, int errorBits, String parameterTable, BigDecimal outputVoltage, BigDecimal chargedEnergy,
        BigDecimal dischargedEnergy) {
}

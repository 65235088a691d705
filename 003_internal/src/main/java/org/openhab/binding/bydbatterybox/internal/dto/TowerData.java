/*
 * Immutable measurement snapshot of one tower. The compact constructor replaces the three lists
 * with unmodifiable copies, so the record never shares lists with its caller. withCells builds a
 * new record in which only the cell voltages and balancing cell numbers change.
 */
package org.openhab.binding.bydbatterybox.internal.dto;

import java.math.BigDecimal;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Measurement data of one battery tower. The lists are stored as unmodifiable copies.
 *
 * @param tower tower position
 * @param stateOfCharge state of charge of the tower
 * @param voltage total tower voltage
 * @param current tower current
 * @param chargedEnergyWh energy in Wh charged into the tower
 * @param dischargedEnergyWh energy in Wh discharged from the tower
 * @param warningBits1 tower warning bitmask, first part
 * @param warningBits2 tower warning bitmask, second part
 * @param warningBits3 tower warning bitmask, third part
 * @param errorBits tower error bitmask
 * @param balancingCellNumbers numbers of the cells currently balanced
 * @param cellVoltages cell voltages
 * @param temperatures temperature readings
 * @param serialNumber battery-tower serial number
 */
@NonNullByDefault
public record TowerData(int tower, BigDecimal stateOfCharge, int stateOfHealth, BigDecimal voltage,
        BigDecimal outputVoltage, BigDecimal current, long chargedEnergyWh, long dischargedEnergyWh, int warningBits1,
        int warningBits2, int warningBits3, int errorBits, List<Integer> balancingCellNumbers, List<Integer> cellVoltages,
        List<Integer> temperatures, String bmsFirmwareA, String bmsFirmwareB, String serialNumber) {

    public TowerData {
        // List.copyOf rejects null elements with a NullPointerException and returns an
        // unmodifiable list, so callers cannot change the record through the lists it returns.
        cellVoltages = List.copyOf(cellVoltages);
        temperatures = List.copyOf(temperatures);
        balancingCellNumbers = List.copyOf(balancingCellNumbers);
    }

    /**
     * Counts list entries, so a cell number that appears twice is counted twice.
     */
    public int balancingCells() {
        return balancingCellNumbers.size();
    }

    /**
     * @return copy of this record with the given cell data
     */
    public TowerData withCells(List<Integer> cellVoltages, List<Integer> balancingCellNumbers) {
        // The parameters come in the opposite order from the record components (voltages first,
        // balancing numbers second) and are swapped back here; the new record goes through the
        // compact constructor and is copied again.
        return new TowerData(tower, stateOfCharge, stateOfHealth, voltage, outputVoltage, current, chargedEnergyWh,
                dischargedEnergyWh, warningBits1, warningBits2, warningBits3, errorBits, balancingCellNumbers,
                cellVoltages, temperatures, bmsFirmwareA, bmsFirmwareB, serialNumber);
    }
}

/*
 * Checks how ChannelLayout turns a SystemInfo's battery type and topology into channel groups, and
 * how it decides whether a channel exists. Groups run tower by tower, each tower followed by its
 * modules. HVM modules are trimmed to 16 cell voltages and 8 temperatures, while HVS keeps cell 32
 * and temperature 12. An unsupported type yields no groups and no channels.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.openhab.binding.bydbatterybox.internal.dto.BatteryType;
import org.openhab.binding.bydbatterybox.internal.dto.SystemInfo;

class ChannelLayoutTest {

    private static SystemInfo info(BatteryType type, int towers, int modules) {
        // Only the battery type, tower count and modules per tower vary; every other argument is
        // held fixed.
        return new SystemInfo("S", "1.0", "1.0", 'A', "1.0", 'A', 0, towers, modules, type, 0, 0, 0, null);
    }

    @Test
    void hvmTrimsTheModuleToSixteenCellsAndEightSensors() {
        SystemInfo hvm = info(BatteryType.HVM, 2, 3);
        assertEquals(List.of("tower-1", "tower-1-module-1", "tower-1-module-2", "tower-1-module-3", "tower-2",
                "tower-2-module-1", "tower-2-module-2", "tower-2-module-3"), ChannelLayout.groups(hvm));
        assertTrue(ChannelLayout.exists("tower-2-module-3", "cell-voltage-16", hvm));
        // The seventeenth cell and the ninth temperature sensor lie past the HVM trim.
        assertFalse(ChannelLayout.exists("tower-2-module-3", "cell-voltage-17", hvm));
        assertFalse(ChannelLayout.exists("tower-1-module-1", "cell-temperature-09", hvm));
        assertTrue(ChannelLayout.exists("tower-1-module-1", "max-cell-voltage", hvm));
        // A module or tower beyond the configured counts does not exist, even for a channel the
        // layout otherwise knows.
        assertFalse(ChannelLayout.exists("tower-1-module-4", "voltage", hvm));
        assertFalse(ChannelLayout.exists("tower-3", "voltage", hvm));
        // The status group exists even though groups does not list it.
        assertTrue(ChannelLayout.exists("status", "voltage", hvm));
    }

    @Test
    void hvsKeepsAllCellsAndUnsupportedHasNoGroups() {
        SystemInfo hvs = info(BatteryType.HVS, 1, 5);
        // One tower plus its five modules gives 6 groups.
        assertEquals(6, ChannelLayout.groups(hvs).size());
        assertTrue(ChannelLayout.exists("tower-1-module-5", "cell-voltage-32", hvs));
        assertTrue(ChannelLayout.exists("tower-1-module-5", "cell-temperature-12", hvs));
        SystemInfo unknown = info(BatteryType.UNSUPPORTED, 1, 5);
        assertEquals(List.of(), ChannelLayout.groups(unknown));
        // Even a tower group is absent for an unsupported type.
        assertFalse(ChannelLayout.exists("tower-1", "voltage", unknown));
    }
}

/*
 * Computes which tower and module channel groups a battery has, and whether a given group and
 * channel apply to it, from the tower count, the modules per tower and the battery type in
 * SystemInfo. groups builds the list, towerGroup and moduleGroup form the IDs, and exists parses
 * those same IDs back with regular expressions, so the ID formats and the patterns must stay in
 * step.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.bydbatterybox.internal.dto.SystemInfo;

/**
 * Derives the Thing's channel groups from the battery's towers and modules.
 */
@NonNullByDefault
final class ChannelLayout {

    /**
     * matches() requires the whole ID to fit, so a module ID such as tower-1-module-2 never
     * matches the tower pattern.
     */
    private static final Pattern TOWER_GROUP = Pattern.compile(Pattern.quote("tower-") + "(\\d+)");
    private static final Pattern MODULE_GROUP = Pattern
            .compile(Pattern.quote("tower-") + "(\\d+)" + Pattern.quote("-module-") + "(\\d+)");

    private static final Pattern NUMBERED_CHANNEL = Pattern
            .compile("(" + Pattern.quote("cell-voltage-") + "|" + Pattern.quote("cell-temperature-")
                    + ")(\\d+)");

    private ChannelLayout() {
    }

    static List<String> groups(SystemInfo systemInfo) {
        List<String> groups = new ArrayList<>();
        // Battery types without cell details get no tower or module groups at all.
        if (!systemInfo.batteryType().hasCellDetails()) {
            return groups;
        }
        // Each tower comes first, followed by its modules, so 2 towers of 3 modules give tower-1,
        // tower-1-module-1 to 3, tower-2, tower-2-module-1 to 3.
        for (int tower = 1; tower <= systemInfo.towers(); tower++) {
            groups.add(towerGroup(tower));
            for (int module = 1; module <= systemInfo.modulesPerTower(); module++) {
                groups.add(moduleGroup(tower, module));
            }
        }
        return groups;
    }

    static boolean exists(String groupId, String channel, SystemInfo systemInfo) {
        Matcher moduleGroup = MODULE_GROUP.matcher(groupId);
        if (moduleGroup.matches()) {
            return systemInfo.batteryType().hasCellDetails() && Integer.parseInt(moduleGroup.group(1)) <=
                    systemInfo.towers()
                    && Integer.parseInt(moduleGroup.group(2)) <= systemInfo.modulesPerTower()
                    && existsInModule(channel, systemInfo);
        }
        Matcher towerGroup = TOWER_GROUP.matcher(groupId);
        if (towerGroup.matches()) {
            return systemInfo.batteryType().hasCellDetails() && Integer.parseInt(towerGroup.group(1)) <= systemInfo
                    .towers();
        }
        // Groups that are neither tower nor module groups always exist.
        return true;
    }

    private static boolean existsInModule(String channel, SystemInfo systemInfo) {
        Matcher numbered = NUMBERED_CHANNEL.matcher(channel);
        if (!numbered.matches()) {
            // Channels other than the numbered cell voltage and temperature channels are present
            // in every module.
            return true;
        }
        int number = Integer.parseInt(numbered.group(2));
        // cell-voltage-12 exists only when the type has at least 12 cells per module; temperature
        // channels are checked against the sensor count the same way.
        return "cell-voltage-".equals(numbered.group(1)) ? number <= systemInfo.batteryType().getCellsPerModule()
                : number <= systemInfo.batteryType().getTemperatureSensorsPerModule();
    }

    static String towerGroup(int tower) {
        return "tower-" + tower;
    }

    static String moduleGroup(int tower, int module) {
        return "tower-" + tower + "-module-" + module;
    }
}

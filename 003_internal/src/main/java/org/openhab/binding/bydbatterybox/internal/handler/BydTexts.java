/*
 * Turns raw BYD status bitmasks and event log records into readable texts and a JSON detail
 * object. Every text is looked up through the injected TextSource with a key and an English
 * default from the static tables. Bitmask methods map bit i to table entry i and to the key prefix
 * plus i. Event methods branch on whether the record comes from the BMU and on its code, decoding
 * the cause bytes in eventReason and the measured values in eventValues. eventDetails reuses the
 * same helpers, so its JSON text field always matches eventWithValues, and the class holds no
 * state besides the text source.
 */
package org.openhab.binding.bydbatterybox.internal.handler;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.OptionalInt;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;

/**
 * Translates BYD status bits and event records into texts. All texts are looked up through a {@link TextSource},
 * with English defaults as the fallback.
 */
@NonNullByDefault
class BydTexts {

    /** Looks up a text key, falling back to the given English pattern. */
    @FunctionalInterface
    interface TextSource {
        /**
         * Returns the text for key, with pattern as the English default; callers pass patterns
         * with {0}, {1} placeholders together with matching args, as in "BMS {0}" with the unit
         * number.
         */
        String get(String key, String pattern, Object... args);
    }

    /**
     * In every table the index is a bit position or a device number, and the lookup key is built
     * from that same index, so reordering entries changes which key is queried.
     */
    private static final String[] ERROR_BITS = { //
            "High temperature while charging", "Low temperature while charging", //
            "Overcurrent while discharging", "Overcurrent while charging", "Main circuit failure", //
            "Short circuit alarm", "Cell imbalance", "Current sensor failure", //
            "Battery overvoltage", "Battery undervoltage", "Cell overvoltage", "Cell undervoltage", //
            "Voltage sensor failure", "Temperature sensor failure", //
            "High temperature while discharging", "Low temperature while discharging" };

    /**
     * Used for BMS warning words 1 and 2, which are ORed into one mask before lookup.
     */
    private static final String[] WARNING_BITS = { //
            "Battery overvoltage", "Battery undervoltage", "Cell overvoltage", "Cell undervoltage", //
            "Cell imbalance", "High temperature while charging", "Low temperature while charging", //
            "High temperature while discharging", "Low temperature while discharging", //
            "Overcurrent while charging", "Overcurrent while discharging", "Hardware overcurrent while charging", //
            "Short circuit", "Inverse connection", "Interlock switch abnormal", "Air switch abnormal" };

    /**
     * Used for the third warning word, which has its own bit order and the key prefix
     * warning3.bit.
     */
    private static final String[] WARNING3_BITS = { //
            "Battery overvoltage", "Battery undervoltage", "Cell overvoltage", "Cell undervoltage", //
            "Voltage sensor failure", "Temperature sensor failure", //
            "High temperature while discharging", "Low temperature while discharging", //
            "High temperature while charging", "Low temperature while charging", //
            "Overcurrent while discharging", "Overcurrent while charging", //
            "Main circuit failure", "Short circuit alarm", "Cell imbalance", "Current sensor failure" };

    private static final String[] TOWER_ERROR_BITS = { //
            "Cell voltage sensor failure", "Temperature sensor failure", //
            "Cell monitoring communication failure", "Pack voltage sensor failure", //
            "Current sensor failure", "Charging switch failure", "Discharging switch failure", //
            "Pre-charge switch failure", "Main relay failure", "Pre-charge failed", "Heater failure", //
            "Cooling failure", "Cell monitoring balancing failure", "Cell failure", //
            "Circuit board temperature sensor failure", "Functional safety failure" };

    /**
     * Reached by a single error number in bmuEventsRecord, or by bit position when the record
     * holds a bitmask.
     */
    private static final String[] BMU_ERRORS = { //
            "Total voltage too high", "Total voltage too low", //
            "Cell voltage too high", "Cell voltage too low", //
            "Voltage sensor fault", "Temperature sensor fault", //
            "Cell discharging temperature too high", "Cell discharging temperature too low", //
            "Cell charging temperature too high", "Cell charging temperature too low", //
            "Discharging overcurrent", "Charging overcurrent", //
            "Major loop fault", "Short circuit warning", "Battery imbalance", "Current sensor fault", //
            "Address registration failed", "Loading the parameters failed", "Pre-charge failed", //
            "BMU firmware update failed", "BMS firmware update failed", //
            "Internal communication failed", "Inverter communication timeout", //
            "BMS warning", "Air switch abnormal" };

    /**
     * Power-off reasons are numbered from 1, so reason byte 1 maps to entry 0; byte 0 means no
     * reason and is filtered out before the lookup.
     */
    private static final String[] BMU_POWER_OFF_REASONS = { //
            "LED button pressed", "Timer expired", "Requested by the BMS", "Requested by the inverter", //
            "Black start not allowed by the inverter", "SMA enable signal lost", "Reset requested by the inverter" };

    /**
     * Also numbered from 1, but read from byte 1 of BMS records.
     */
    private static final String[] BMS_POWER_OFF_REASONS = { //
            "LED button pressed", "Requested by the BMU", "BMU off and communication with the BMU failed", //
            "Communication failed for 30 minutes", "Requested by the LV BMU", "Switched off with the LED button", //
            "Communication with the BMU failed", "Battery undervoltage" };

    /**
     * Time sources are numbered from 0.
     */
    private static final String[] TIME_SOURCES = { //
            "Set by the configuration tool", "Set by the inverter", "Set from the internet" };

    /**
     * Indexed directly by the state byte; values past the end fall back to a numbered
     * unknown-state text.
     */
    private static final String[] SYSTEM_STATES = { //
            "Standby", "Inactive", "Black start", "Active", "Fault", "Updating", "Shutdown", //
            "Pre-charge", "Battery check", "Address assignment", "Loading parameters", "Initialisation" };

    /**
     * Power-off and events-record codes are decoded for both the BMU and the BMS, with different
     * byte layouts, while the status-change and calibration codes are only decoded for BMU
     * records.
     */
    private static final int EVENT_POWER_OFF = 1;
    private static final int EVENT_EVENTS_RECORD = 2;
    /**
     * Kind byte value in a BMU events record meaning that bytes 2 and 3 hold an error bitmask
     * rather than a single error number.
     */
    private static final int EVENTS_RECORD_WARNINGS = 0x17;
    private static final int EVENT_SYSTEM_STATUS_CHANGED = 32;
    private static final int EVENT_DATE_TIME_CALIBRATION = 111;

    // BMS event that records the state of charge, but no voltage and current.
    private static final int EVENT_TIMING_RECORD = 3;

    // BMS events whose data carry state of charge, voltage and current.
    private static final Set<Integer> BMS_STANDARD_LAYOUT = Set.of(2, 4, 5, 6, 7, 8, 10, 13, 14, 16, 19, 21);
    /**
     * BMS codes whose byte 10 holds state of health; it includes the timing-record code 3, which
     * carries no voltage or current.
     */
    private static final Set<Integer> BMS_STATE_OF_HEALTH = Set.of(2, 3, 4, 5, 6, 7, 13, 14, 21);

    /**
     * XXX prints the zone offset as +01:00 or as Z for UTC, so the JSON time always carries its
     * offset.
     */
    private static final DateTimeFormatter EVENT_TIME_FORMAT = DateTimeFormatter
            .ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT);

    private final TextSource source;

    BydTexts(TextSource source) {
        this.source = source;
    }

    /**
     * An empty mask yields the None text, not an empty string.
     */
    String systemErrors(int errorBits) {
        return bitTexts("error.bit.", ERROR_BITS, errorBits);
    }

    String towerWarnings(int warnings1, int warnings2, int warnings3) {
        // Warnings 1 and 2 share one table, so they are ORed; the LinkedHashSet keeps first-seen
        // order and drops a text produced by both tables, for example Battery overvoltage set in
        // warnings1 and warnings3 appears once when both keys resolve to the same text.
        LinkedHashSet<String> warnings = new LinkedHashSet<>(bitTextList("warning.bit.", WARNING_BITS,
                warnings1 | warnings2));
        warnings.addAll(bitTextList("warning3.bit.", WARNING3_BITS, warnings3));
        return warnings.isEmpty() ? source.get("text.none", "None") : String.join(", ", warnings);
    }

    String cellNumbers(List<Integer> cells) {
        // Joins the numbers in list order, so [3, 7] gives "3, 7".
        return cells.isEmpty() ? source.get("text.none", "None")
                : String.join(", ", cells.stream().map(String::valueOf).toList());
    }

    String towerErrors(int errorBits) {
        return bitTexts("tower.error.bit.", TOWER_ERROR_BITS, errorBits);
    }

    /** Names the unit that wrote an event record: the BMU or a BMS identified with its own address. */
    String eventSource(int unit) {
        // Unit 0 is named as the BMU; any other value is passed as the BMS number, so 2 gives "BMS
        // 2" with the default pattern.
        return unit == EventRecord.UNIT_BMU ? source.get("event.source.bmu", "BMU")
                : source.get("event.source.bms", "BMS {0}", unit);
    }

    /** Names an event with its decoded cause when the record carries one. */
    String event(EventRecord record) {
        // Only the cause is appended; measured values are left to eventWithValues.
        return withDetails(eventName(record), eventReason(record));
    }

    /** Names an event with its decoded cause and the measured values available for the unit. */
    String eventWithValues(EventRecord record) {
        String reason = eventReason(record);
        String values = eventValues(record);
        // A comma is used only when both parts are present; otherwise concatenation yields
        // whichever part exists, or an empty string, which withDetails turns into no parentheses
        // at all.
        return withDetails(eventName(record), !reason.isEmpty() && !values.isEmpty() ? reason + ", " + values //
                : reason + values);
    }

    /** Stable technical ID of an event, also used in the detail JSON. */
    String eventId(EventRecord record) {
        // A BMS record from unit 3 with code 1 gives BMS3:1; a BMU record with code 32 gives
        // BMU:32.
        return (record.isBmu() ? "BMU" : "BMS" + record.getUnit()) + ":" + record.getCode();
    }

    /** Returns the BMU system state recorded by a system status change event. */
    OptionalInt recordedSystemState(EventRecord record) {
        // Byte 0 is the new state, matching the from/to decoding in eventReason; all other records
        // give an empty result.
        return record.isBmu() && record.getCode() == EVENT_SYSTEM_STATUS_CHANGED ? OptionalInt.of(record.u8(0))
                : OptionalInt.empty();
    }

    /** Builds the structured detail record attached to an event trigger. */
    String eventDetails(EventRecord record, ZonedDateTime time) {
        JsonObject details = new JsonObject();
        details.addProperty("time", EVENT_TIME_FORMAT.format(time));
        details.addProperty("id", eventId(record));
        details.addProperty("unit", record.isBmu() ? "BMU" : "BMS");
        // tower is written only for BMS records and carries the unit number.
        if (!record.isBmu()) {
            details.addProperty("tower", record.getUnit());
        }
        details.addProperty("code", record.getCode());
        // event holds the code text alone, without the unit prefix that eventName adds.
        details.addProperty("event", eventCodeText(record));

        String reason = eventReason(record);
        // The reason is omitted rather than written empty when the record carries no cause.
        if (!reason.isEmpty()) {
            details.addProperty("reason", reason);
        }
        addReasonValues(details, record);
        addRecordedValues(details, record);
        // text repeats the full readable line, so the other fields are a structured copy of what
        // it says.
        details.addProperty("text", eventWithValues(record));
        return details.toString();
    }

    /** Adds the numeric fields used by the textual event reason. */
    private void addReasonValues(JsonObject details, EventRecord record) {
        int code = record.getCode();
        if (record.isBmu()) {
            switch(code) {
                case EVENT_POWER_OFF:
                    // Zero means no reason, as in eventReason, so reasonCode is left out.
                    if (record.u8(0) != 0) {
                        details.addProperty("reasonCode", record.u8(0));
                    }
                    break;
                case EVENT_EVENTS_RECORD:
                    // Byte 1 is the kind and byte 0 the appeared flag; the bitmask in bytes 2 and
                    // 3 is only added for kind 0x17.
                    details.addProperty("reasonCode", record.u8(1));
                    details.addProperty("present", record.u8(0) != 0);
                    if (record.u8(1) == EVENTS_RECORD_WARNINGS) {
                        details.addProperty("errorBits", record.u16BigEndian(2));
                    }
                    break;
                case EVENT_SYSTEM_STATUS_CHANGED:
                    // Byte 1 holds the previous state and byte 0 the new one.
                    details.addProperty("from", record.u8(1));
                    details.addProperty("to", record.u8(0));
                    break;
                case EVENT_DATE_TIME_CALIBRATION:
                    details.addProperty("reasonCode", record.u8(0));
                    break;
                default:
                    break;
            }
            return;
        }
        switch(code) {
            case EVENT_POWER_OFF:
                // BMS power-off records keep the reason in byte 1, not byte 0 as on the BMU.
                if (record.u8(1) != 0) {
                    details.addProperty("reasonCode", record.u8(1));
                }
                break;
            case EVENT_EVENTS_RECORD:
                // The words at bytes 0 and 2 are merged as in bmsEventsRecord, so the JSON bits
                // match the text.
                details.addProperty("warningBits", record.u16LittleEndian(0) | record.u16LittleEndian(2));
                details.addProperty("warning3Bits", record.u16LittleEndian(4));
                details.addProperty("faultBits", record.u16LittleEndian(6));
                break;
            default:
                break;
        }
    }

    /** Adds the measuring values recorded with a history event. */
    private void addRecordedValues(JsonObject details, EventRecord record) {
        if (record.isBmu()) {
            return;
        }
        int code = record.getCode();
        if (code != EVENT_TIMING_RECORD && !BMS_STANDARD_LAYOUT.contains(code)) {
            return;
        }
        // Byte 9 holds the state of charge in both the timing and the standard layouts.
        details.addProperty("soc", record.u8(9));
        if (BMS_STATE_OF_HEALTH.contains(code)) {
            details.addProperty("soh", record.u8(10));
        }
        if (code != EVENT_TIMING_RECORD) {
            // Voltage is a little-endian word in tenths of a volt, so 2345 is written as 234.5.
            details.addProperty("voltage", BigDecimal.valueOf(record.u16LittleEndian(11), 1));
            // The short cast makes the current signed: 0xFFF6 becomes -10 and is written as -1.0.
            details.addProperty("current", BigDecimal.valueOf((short) record.u16LittleEndian(15), 1));
        }
    }

    private String eventName(EventRecord record) {
        return eventSource(record.getUnit()) + ": " + eventCodeText(record);
    }

    private String eventCodeText(EventRecord record) {
        // Codes without a text key fall back to "Event {0}" with the code number, so every code
        // yields a text.
        return source.get("event.code." + record.getCode(), "Event {0}", record.getCode());
    }

    private static String withDetails(String name, String details) {
        return details.isEmpty() ? name : name + " (" + details + ")";
    }

    /** Decodes the event-specific data bytes, or returns an empty string when the record carries no cause. */
    private String eventReason(EventRecord record) {
        int code = record.getCode();
        if (record.isBmu()) {
            return switch(code) {
                // A reason byte of 0 means no cause; otherwise the byte counts from 1, so 3 maps
                // to index 2, Requested by the BMS.
                case EVENT_POWER_OFF -> record.u8(0) == 0 ? "" //
                        : numbered("bmu.power-off.", BMU_POWER_OFF_REASONS, 1, record.u8(0));
                case EVENT_EVENTS_RECORD -> bmuEventsRecord(record);
                // Renders the previous state, an arrow, then the new state, reading byte 1 before
                // byte 0.
                case EVENT_SYSTEM_STATUS_CHANGED -> systemState(record.u8(1)) + " → " + systemState(record.u8(0));
                // Time-source bytes start at 0, so 1 gives Set by the inverter.
                case EVENT_DATE_TIME_CALIBRATION -> numbered("bmu.time-source.", TIME_SOURCES, 0, record.u8(0));
                default -> "";
            };
        }
        return switch(code) {
            // BMS records carry the power-off reason in byte 1.
            case EVENT_POWER_OFF -> record.u8(1) == 0 ? "" //
                    : numbered("bms.power-off.", BMS_POWER_OFF_REASONS, 1, record.u8(1));
            case EVENT_EVENTS_RECORD -> bmsEventsRecord(record);
            default -> "";
        };
    }

    private String bmuEventsRecord(EventRecord record) {
        // 0x17 carries a 16-bit error bitmask; any other value is a single error number.
        String state = record.u8(0) == 0 ? source.get("event.disappeared", "disappeared")
                : source.get("event.appeared", "appeared");
        // Because 0x17 is tested first, that value never indexes the table as a single error
        // number; kinds past the end of the table leave only the appeared or disappeared state.
        int kind = record.u8(1);
        if (kind == EVENTS_RECORD_WARNINGS) {
            // This bitmask is read big-endian, unlike the little-endian words of BMS records.
            return bitTexts("bmu.error.", BMU_ERRORS, record.u16BigEndian(2)) + ", " + state;
        }
        return kind < BMU_ERRORS.length ? source.get("bmu.error." + kind, BMU_ERRORS[kind]) + ", " + state : state;
    }

    private String bmsEventsRecord(EventRecord record) {
        // Bytes 0 to 7 are four little-endian words: two warning words ORed together, the third
        // warning word, and the tower error word; the set drops texts repeated across the tables.
        LinkedHashSet<String> errors = new LinkedHashSet<>(bitTextList("warning.bit.", WARNING_BITS,
                record.u16LittleEndian(0) | record.u16LittleEndian(2)));
        errors.addAll(bitTextList("warning3.bit.", WARNING3_BITS, record.u16LittleEndian(4)));
        errors.addAll(bitTextList("tower.error.bit.", TOWER_ERROR_BITS, record.u16LittleEndian(6)));
        // Returns an empty string, not the None text, when no bit is set, so withDetails adds no
        // parentheses.
        return String.join(", ", errors);
    }

    /** Looks up the reason for bytes that are numbered consecutively from the first entry of the default table. */
    private String numbered(String keyPrefix, String[] defaults, int first, int value) {
        // With first 1 and value 4 the index is 3 and the key is the prefix plus 4, so keys follow
        // the device numbering rather than the table index; out-of-range values give "Reason {0}".
        int index = value - first;
        return index >= 0 && index < defaults.length ? source.get(keyPrefix + value, defaults[index])
                : source.get("event.reason.unknown", "Reason {0}", value);
    }

    /** Returns the measured values belonging to the unit, or an empty string when none are recorded. */
    private String eventValues(EventRecord record) {
        if (record.isBmu()) {
            return "";
        }
        // Timing records hold only the state of charge.
        if (record.getCode() == EVENT_TIMING_RECORD) {
            return source.get("event.details.bms-soc", "SoC {0} %", String.valueOf(record.u8(9)));
        }
        if (!BMS_STANDARD_LAYOUT.contains(record.getCode())) {
            return "";
        }
        // Same byte offsets as addRecordedValues: voltage at 11 and signed current at 15, both in
        // tenths.
        BigDecimal voltage = BigDecimal.valueOf(record.u16LittleEndian(11), 1);
        BigDecimal current = BigDecimal.valueOf((short) record.u16LittleEndian(15), 1);
        return source.get("event.details.bms", "SoC {0} %, {1} V, {2} A", String.valueOf(record.u8(9)),
                voltage.toPlainString(), current.toPlainString());
    }

    private String systemState(int state) {
        // States past the end of the table fall back to "State {0}", so 12 gives State 12.
        return state < SYSTEM_STATES.length ? source.get("system.state." + state, SYSTEM_STATES[state])
                : source.get("system.state.unknown", "State {0}", state);
    }

    private String bitTexts(String keyPrefix, String[] defaults, int bits) {
        List<String> active = bitTextList(keyPrefix, defaults, bits);
        // An empty mask yields the None text rather than an empty string.
        return active.isEmpty() ? source.get("text.none", "None") : String.join(", ", active);
    }

    private List<String> bitTextList(String keyPrefix, String[] defaults, int bits) {
        List<String> active = new ArrayList<>();
        // The loop runs over the table length, so bits at or above it are ignored; bits 0b101 give
        // entries 0 and 2, in bit order.
        for (int bit = 0; bit < defaults.length; bit++) {
            if ((bits & (1 << bit)) != 0) {
                active.add(source.get(keyPrefix + bit, defaults[bit]));
            }
        }
        return active;
    }
}

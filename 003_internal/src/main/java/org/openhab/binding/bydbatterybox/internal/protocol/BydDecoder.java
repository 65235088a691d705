/*
 * Turns fixed-length reply buffers into the DTO records, checking only that each buffer has
 * exactly its expected size before reading fields at fixed offsets. Identity and status frames are
 * decoded on their own; a tower's cell data can arrive in two buffers, so decodeMeasurement builds
 * a TowerData and decodeSecondPass then extends it. The SystemInfo from decodeIdentity supplies
 * the cell and sensor counts that the measurement decoders loop over, so identity must be decoded
 * first. Event logs are split into fixed records, and records whose timestamp does not form a
 * valid date are dropped.
 */
package org.openhab.binding.bydbatterybox.internal.protocol;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.bydbatterybox.internal.dto.BatteryType;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;
import org.openhab.binding.bydbatterybox.internal.dto.SystemInfo;
import org.openhab.binding.bydbatterybox.internal.dto.SystemStatus;
import org.openhab.binding.bydbatterybox.internal.dto.TowerData;

/**
 * Decodes the identity, status, measurement and event log frames into the DTO
 * model. 16 bit values are big endian; 32 bit counters are transferred with
 * the low register first.
 *
 */
@NonNullByDefault
public final class BydDecoder {

    /**
     * Frame lengths are exact sizes, not minimums: requireLength rejects a buffer that is longer
     * as well as shorter.
     */
    static final int IDENTITY_FRAME_LENGTH = 209;
    static final int STATUS_FRAME_LENGTH = 55;
    static final int MEASUREMENT_LENGTH = 512;
    static final int SECOND_PASS_LENGTH = 256;
    /**
     * Only EVENT_RECORDS * EVENT_RECORD_LENGTH = 600 of these bytes are read; the last 40 are
     * ignored.
     */
    static final int EVENT_LOG_LENGTH = 640;
    static final int EVENT_RECORDS = 20;
    static final int EVENT_RECORD_LENGTH = 30;
    static final int EVENT_HEADER_LENGTH = 7;

    /**
     * Byte offsets into the measurement buffer; the first pass reads every field, while the second
     * pass reuses only the pass marker, the balancing flags and the cell voltage area.
     */
    private static final int MEAS_BALANCING_FLAGS = 12;
    private static final int MEAS_BALANCING_FLAGS_LENGTH = 16;
    private static final int MEAS_CHARGED_ENERGY = 28;
    private static final int MEAS_DISCHARGED_ENERGY = 32;
    private static final int MEAS_VOLTAGE = 40;
    private static final int MEAS_OUTPUT_VOLTAGE = 46;
    private static final int MEAS_STATE_OF_CHARGE = 48;
    private static final int MEAS_STATE_OF_HEALTH = 50;
    private static final int MEAS_CURRENT = 52;
    private static final int MEAS_WARNING_BITS_1 = 54;
    private static final int MEAS_WARNING_BITS_2 = 56;
    private static final int MEAS_WARNING_BITS_3 = 58;
    private static final int MEAS_BMS_FIRMWARE_A = 60;
    private static final int MEAS_BMS_FIRMWARE_B = 62;
    private static final int MEAS_PASS = 65;
    private static final int MEAS_SERIAL_NUMBER = 66;
    private static final int MEAS_ERROR_BITS = 94;
    private static final int MEAS_CELL_VOLTAGES = 96;
    private static final int MEAS_TEMPERATURES = 354;
    private static final int SERIAL_NUMBER_LENGTH = 24;
    private static final int MAX_TOWERS = 3;

    private BydDecoder() {
    }

    public static SystemInfo decodeIdentity(byte[] b) throws BydCommunicationException {
        requireLength(b, IDENTITY_FRAME_LENGTH, "identity");
        // The high nibble of the topology byte gives the tower count, clamped by towers(), and the
        // low nibble is passed on unclamped. A zero byte at 33 or 34 maps to 'A'; any other value
        // maps to 'B'. The timestamp at 201 is null when its fields are not a valid date.
        int topology = u8(b, 36);
        int typeCode = u8(b, 37);
        return new SystemInfo(ascii(b, 3, SERIAL_NUMBER_LENGTH), version(u8(b, 27), u8(b, 28)),
                version(u8(b, 29), u8(b, 30)), u8(b, 33) == 0 ? 'A' : 'B', version(u8(b, 31), u8(b, 32)),
                u8(b, 34) == 0 ? 'A' : 'B', u8(b, 35), towers(topology >>> 4), topology & 0x0F,
                BatteryType.fromCode(typeCode), typeCode, u8(b, 38), u8(b, 39), dateTime(b, 201));
    }

    public static SystemStatus decodeStatus(byte[] b) throws BydCommunicationException {
        requireLength(b, STATUS_FRAME_LENGTH, "status");
        // Scales are applied by unscaled value and decimal places, so a raw s16 of 0xFF38 (-200)
        // at scale 1 becomes -20.0; the two 32-bit counters are word swapped before scaling.
        return new SystemStatus(s16(b, 3), BigDecimal.valueOf(s16(b, 5), 2), BigDecimal.valueOf(s16(b, 7), 2),
                s16(b, 9), BigDecimal.valueOf(s16(b, 11), 1), BigDecimal.valueOf(u16(b, 13), 2), s16(b, 15),
                s16(b, 17), s16(b, 19), u16(b, 29), version(u8(b, 31), u8(b, 32)), BigDecimal.valueOf(u16(b, 35), 2),
                BigDecimal.valueOf(u32WordSwapped(b, 37), 1), BigDecimal.valueOf(u32WordSwapped(b, 41), 1));
    }

    public static TowerData decodeMeasurement(int tower, byte[] b, SystemInfo system)
            throws BydCommunicationException {
        requireLength(b, MEASUREMENT_LENGTH, "measurement buffer");
        List<Integer> cellVoltages = new ArrayList<>();
        // Cell and sensor counts come from the identity data, so each list's length follows the
        // configuration rather than the buffer size.
        for (int i = 0; i < system.firstPassCellsPerTower(); i++) {
            cellVoltages.add(s16(b, MEAS_CELL_VOLTAGES + 2 * i));
        }
        List<Integer> temperatures = new ArrayList<>();
        for (int i = 0; i < system.temperatureSensorsPerTower(); i++) {
            temperatures.add(u8(b, MEAS_TEMPERATURES + i));
        }
        // Covers the full 16-byte flag area, 128 cells numbered from 1, independent of the
        // configured cell count.
        List<Integer> balancing = flaggedCells(b, MEAS_BALANCING_FLAGS, MEAS_BALANCING_FLAGS_LENGTH * 8, 1);
        return new TowerData(tower, BigDecimal.valueOf(s16(b, MEAS_STATE_OF_CHARGE), 1),
                s16(b, MEAS_STATE_OF_HEALTH), BigDecimal.valueOf(s16(b, MEAS_VOLTAGE), 1),
                BigDecimal.valueOf(s16(b, MEAS_OUTPUT_VOLTAGE), 1), BigDecimal.valueOf(s16(b, MEAS_CURRENT), 1),
                u32WordSwapped(b, MEAS_CHARGED_ENERGY), u32WordSwapped(b, MEAS_DISCHARGED_ENERGY),
                u16(b, MEAS_WARNING_BITS_1), u16(b, MEAS_WARNING_BITS_2), u16(b, MEAS_WARNING_BITS_3),
                u16(b, MEAS_ERROR_BITS), balancing, cellVoltages, temperatures,
                version(u8(b, MEAS_BMS_FIRMWARE_A + 1), u8(b, MEAS_BMS_FIRMWARE_A)),
                version(u8(b, MEAS_BMS_FIRMWARE_B + 1), u8(b, MEAS_BMS_FIRMWARE_B)),
                ascii(b, MEAS_SERIAL_NUMBER, SERIAL_NUMBER_LENGTH));
    }

    public static TowerData decodeSecondPass(TowerData firstPass, byte[] b, SystemInfo system)
            throws BydCommunicationException {
        requireLength(b, SECOND_PASS_LENGTH, "second measurement buffer");
        // Byte 65 must be 1 to mark the second buffer; any other value is treated as a protocol
        // error rather than silently merged.
        if (u8(b, MEAS_PASS) != 1) {
            throw new BydCommunicationException(BydCommunicationException.Reason.PROTOCOL,
                    "measurement buffer is not marked as second pass (" + u8(b, MEAS_PASS) + ")");
        }
        // Second-pass cells are appended after the first-pass cells, and their balancing flags
        // start at the same flag offset but are numbered from 129, so flag bit 0 here means cell
        // 129.
        int second = system.secondPassCellsPerTower();
        List<Integer> voltages = new ArrayList<>(firstPass.cellVoltages());
        for (int i = 0; i < second; i++) {
            voltages.add(s16(b, MEAS_CELL_VOLTAGES + 2 * i));
        }
        List<Integer> balancing = new ArrayList<>(firstPass.balancingCellNumbers());
        balancing.addAll(flaggedCells(b, MEAS_BALANCING_FLAGS, second, 129));
        return firstPass.withCells(voltages, balancing);
    }

    public static List<EventRecord> decodeEventLog(int tower, byte[] b) throws BydCommunicationException {
        requireLength(b, EVENT_LOG_LENGTH, "event log");
        List<EventRecord> records = new ArrayList<>();
        for (int i = 0; i < EVENT_RECORDS; i++) {
            int off = i * EVENT_RECORD_LENGTH;
            // Each record is laid out as one code byte, six timestamp bytes, then 23 payload bytes
            // copied out; a record whose date fields are invalid, such as one with a month byte of
            // 0, is skipped, so the list can hold fewer than 20 entries.
            LocalDateTime timestamp = dateTime(b, off + 1);
            if (timestamp != null) {
                records.add(new EventRecord(tower, u8(b, off), timestamp,
                        Arrays.copyOfRange(b, off + EVENT_HEADER_LENGTH, off + EVENT_RECORD_LENGTH)));
            }
        }
        return records;
    }

    private static int towers(int raw) {
        // Clamps to 1..3, so a raw nibble of 0 gives 1 and a raw 5 gives 3.
        return Math.max(1, Math.min(MAX_TOWERS, raw));
    }

    private static @Nullable LocalDateTime dateTime(byte[] b, int off) {
        try {
            // The year byte is an offset from 2000; any out-of-range field makes LocalDateTime.of
            // throw, which is mapped to null.
            return LocalDateTime.of(2000 + u8(b, off), u8(b, off + 1), u8(b, off + 2), u8(b, off + 3),
                    u8(b, off + 4), u8(b, off + 5));
        } catch (DateTimeException e) {
            return null;
        }
    }

    private static List<Integer> flaggedCells(byte[] b, int off, int cells, int first) {
        List<Integer> cellNumbers = new ArrayList<>();
        for (int i = 0; i < cells; i++) {
            // Flags are 16-bit big-endian words with bit 0 as the lowest cell, e.g. i = 17 reads
            // the word at off + 2 and tests its bit 1.
            if ((u16(b, off + 2 * (i / 16)) >>> (i % 16) & 1) != 0) {
                cellNumbers.add(first + i);
            }
        }
        return cellNumbers;
    }

    private static String version(int major, int minor) {
        return major + "." + minor;
    }

    private static String ascii(byte[] b, int off, int len) {
        // NUL bytes become spaces so trim() strips NUL padding; NULs inside the text remain as
        // spaces.
        return new String(b, off, len, StandardCharsets.US_ASCII).replace('\0', ' ').trim();
    }

    private static void requireLength(byte[] b, int len, String name) throws BydCommunicationException {
        if (b.length != len) {
            throw new BydCommunicationException(BydCommunicationException.Reason.PROTOCOL,
                    name + " has " + b.length + " bytes instead of " + len);
        }
    }

    static int u8(byte[] b, int off) {
        return b[off] & 0xFF;
    }

    static int u16(byte[] b, int off) {
        return (u8(b, off) << 8) | u8(b, off + 1);
    }

    static int s16(byte[] b, int off) {
        // The short cast sign-extends, so 0xFFFF reads as -1.
        return (short) u16(b, off);
    }

    static long u32WordSwapped(byte[] b, int off) {
        // The word at off is the low half: bytes 00 10 00 02 give 0x00020010 = 131088.
        return ((long) u16(b, off + 2) << 16) | u16(b, off);
    }
}

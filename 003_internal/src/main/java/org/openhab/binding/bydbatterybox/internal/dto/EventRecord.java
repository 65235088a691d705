/*
 * Immutable value for one event-log entry: the emitting unit, an event code, a timestamp and raw
 * payload bytes. The payload is never handed out as an array; callers read fields at byte offsets
 * through u8 and the two 16-bit readers, or get the whole payload as hex. equals and hashCode
 * compare the payload by content, so two entries with identical fields count as duplicates, for
 * example in a Set.
 */
package org.openhab.binding.bydbatterybox.internal.dto;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Objects;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A single entry of the Battery-Box event log.
 */
@NonNullByDefault
public final class EventRecord {

    /** Event-unit identifier of BMU events. */
    public static final int UNIT_BMU = 0;

    private final int unit;
    private final int code;
    private final LocalDateTime timestamp;
    private final byte[] data;

    public EventRecord(int unit, int code, LocalDateTime timestamp, byte[] data) {
        this.unit = unit;
        this.code = code;
        this.timestamp = timestamp;
        // The array is cloned so that later writes to the caller's array cannot change this
        // record.
        this.data = data.clone();
    }

    /**
     * @return unit identifier, 0 is the BMU
     */
    public int getUnit() {
        return unit;
    }

    public boolean isBmu() {
        return unit == UNIT_BMU;
    }

    /**
     * @return event code
     */
    public int getCode() {
        return code;
    }

    /**
     * @return date and time of the event
     */
    public LocalDateTime getTimestamp() {
        return timestamp;
    }

    /**
     * @return number of event-specific data bytes
     */
    public int dataLength() {
        return data.length;
    }

    /**
     * Reads an unsigned 8-bit integer at the given offset.
     */
    public int u8(int offset) {
        // Masking turns the signed byte into 0 to 255, so a stored -1 reads as 255; an offset
        // outside the data throws ArrayIndexOutOfBoundsException.
        return data[offset] & 0xFF;
    }

    /**
     * Reads an unsigned 16-bit integer at the given offset, most-significant byte first.
     */
    public int u16BigEndian(int offset) {
        // Bytes 0x12 then 0x34 read as 0x1234 = 4660; offset + 1 must also lie within the data.
        return (u8(offset) << 8) | u8(offset + 1);
    }

    /**
     * Reads an unsigned 16-bit integer at the given offset, least-significant byte first.
     */
    public int u16LittleEndian(int offset) {
        // The same bytes 0x12 then 0x34 read here as 0x3412 = 13330.
        return u8(offset) | (u8(offset + 1) << 8);
    }

    public String dataHex() {
        // Lowercase hex digits, two per byte, with no separators.
        return HexFormat.of().formatHex(data);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof EventRecord other) {
            // Arrays.equals compares the payload contents; comparing the arrays with equals would
            // compare only their identity.
            return unit == other.unit && code == other.code && timestamp.equals(other.timestamp)
                    && Arrays.equals(data, other.data);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the payload contents so that equal records get equal hash codes.
        return Objects.hash(unit, code, timestamp, Arrays.hashCode(data));
    }

    @Override
    public String toString() {
        return "EventRecord[unit=" + unit + ", code=" + code + ", timestamp=" + timestamp + ", data="
                + dataHex() + "]";
    }
}

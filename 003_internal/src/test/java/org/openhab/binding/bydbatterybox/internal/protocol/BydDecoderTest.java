/*
 * Checks BydDecoder on hand-built byte buffers: the identity block (tower and module counts,
 * battery type, active sections and clock), status values that are signed, scaled and stored low
 * word first, the two-pass cell measurement, and the event log. It also checks how ModbusFrame
 * maps exception replies to a Reason. Each test sets only the bytes it checks and leaves the rest
 * zero.
 */
package org.openhab.binding.bydbatterybox.internal.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.openhab.binding.bydbatterybox.internal.dto.BatteryType;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;
import org.openhab.binding.bydbatterybox.internal.dto.SystemInfo;
import org.openhab.binding.bydbatterybox.internal.dto.TowerData;
import org.openhab.binding.bydbatterybox.internal.protocol.BydCommunicationException.Reason;

class BydDecoderTest {

    @Test
    void identityClampsTowersAndReadsSections() throws Exception {
        // 209 bytes is the shortest identity block accepted; 208 bytes throws below.
        byte[] b = new byte[209];
        b[3] = 'S';
        b[34] = 1; // BMS section B
        b[36] = 0x53; // 5 towers, clamped to 3, of 3 modules
        b[37] = 1;
        b[201] = 24; // month 0: no clock
        SystemInfo info = BydDecoder.decodeIdentity(b);
        assertEquals(3, info.towers());
        assertEquals(3, info.modulesPerTower());
        assertEquals(BatteryType.HVM, info.batteryType());
        // The BMU section byte stays 0 and reads as 'A'; the BMS byte 1 reads as 'B'.
        assertEquals('A', info.activeBmuSection());
        assertEquals('B', info.activeBmsSection());
        assertNull(info.clock());
        // The high nibble of 0x02 is a tower count of 0, which is raised to 1, and type byte 7
        // decodes as UNSUPPORTED.
        b[36] = 0x02;
        b[37] = 7;
        assertEquals(1, BydDecoder.decodeIdentity(b).towers());
        assertEquals(BatteryType.UNSUPPORTED, BydDecoder.decodeIdentity(b).batteryType());
        assertThrows(BydCommunicationException.class, () -> BydDecoder.decodeIdentity(new byte[208]));
    }

    @Test
    void statusIsSignedScaledAndWordSwapped() throws Exception {
        byte[] b = new byte[55];
        b[11] = (byte) 0xFF; // current -200 in 0.1 A
        b[12] = 0x38;
        b[37] = 0x00; // charged energy, low word first: 0x00020010 = 131088 in 0.1 kWh
        b[38] = 0x10;
        b[39] = 0x00;
        b[40] = 0x02;
        var status = BydDecoder.decodeStatus(b);
        // 0xFF38 read as a signed 16-bit value is -200, times 0.1 gives -20.0. The expected values
        // keep one decimal because BigDecimal.equals also compares the scale.
        assertEquals(new BigDecimal("-20.0"), status.current());
        assertEquals(new BigDecimal("13108.8"), status.chargedEnergy());
    }

    @Test
    void secondPassAppendsCellsAndBalancingFrom129() throws Exception {
        // HVS with one tower of five modules, so 5 x 32 = 160 cells in all, of which the first
        // pass carries 128.
        SystemInfo info = new SystemInfo("S", "1.0", "1.0", 'A', "1.0", 'A', 0, 1, 5, BatteryType.HVS, 2, 0, 0, null);
        byte[] first = new byte[512];
        first[96] = 0x0C; // cell 1: 3300 mV
        first[97] = (byte) 0xE4;
        first[13] = 0x02; // cell 2 balancing
        // Cell voltages start at offset 96 as big-endian pairs, so 0x0CE4 = 3300, and bit 1 of
        // byte 13 flags the second cell.
        TowerData data = BydDecoder.decodeMeasurement(1, first, info);
        assertEquals(128, data.cellVoltages().size());
        byte[] second = new byte[256];
        // With byte 65 set, the second buffer is accepted; when it is cleared below, the same
        // buffer fails with Reason.PROTOCOL.
        second[65] = 1;
        second[13] = 0x01; // cell 129 balancing
        second[96 + 2 * 31 + 1] = 7; // cell 160
        // The second pass continues numbering after 128. Offset 96 + 2 * 31 + 1 is the low byte of
        // its 32nd cell, cell 160, and bit 0 of its byte 13 is cell 129.
        TowerData all = BydDecoder.decodeSecondPass(data, second, info);
        assertEquals(160, all.cellVoltages().size());
        assertEquals(3300, all.cellVoltages().getFirst());
        assertEquals(7, all.cellVoltages().getLast());
        assertEquals(List.of(2, 129), all.balancingCellNumbers());
        second[65] = 0;
        assertEquals(Reason.PROTOCOL, assertThrows(BydCommunicationException.class,
                () -> BydDecoder.decodeSecondPass(data, second, info)).getReason());
    }

    @Test
    void eventLogSkipsRecordsWithoutValidDate() throws Exception {
        // Records sit 30 bytes apart: an event code, a six-byte timestamp, then data whose first
        // byte u8(0) reads. The second record, and every later all-zero one, has month 0 and is
        // dropped.
        byte[] b = new byte[640];
        byte[] stamp = { 24, 5, 6, 7, 8, 9 };
        b[0] = 32;
        System.arraycopy(stamp, 0, b, 1, 6);
        b[7] = 3;
        b[60] = 1; // third record, second has month 0
        System.arraycopy(stamp, 0, b, 61, 6);
        // The unit number passed in is stored on each returned record.
        List<EventRecord> records = BydDecoder.decodeEventLog(2, b);
        assertEquals(2, records.size());
        assertEquals(LocalDateTime.of(2024, 5, 6, 7, 8, 9), records.getFirst().getTimestamp());
        assertEquals(3, records.getFirst().u8(0));
        assertEquals(2, records.get(1).getUnit());
    }

    @Test
    void exceptionFourIsNotReadyOthersAreProtocolErrors() {
        // Read holding registers is function 3; an exception reply sets the high bit, giving 0x83.
        byte[] request = ModbusFrame.readHoldingRegisters(0x0558, 0x41);
        assertEquals(Reason.NOT_READY, reply(request, 0x83, 0x04).getReason());
        assertEquals(Reason.PROTOCOL, reply(request, 0x83, 0x02).getReason());
    }

    /**
     * Builds a five-byte exception reply for unit 1, with the CRC over the first three bytes
     * appended low byte first, so validateReply reaches the exception code instead of failing on
     * the checksum.
     */
    private static BydCommunicationException reply(byte[] request, int function, int code) {
        byte[] reply = { 1, (byte) function, (byte) code, 0, 0 };
        int crc = ModbusFrame.crc(reply, 3);
        reply[3] = (byte) crc;
        reply[4] = (byte) (crc >>> 8);
        return assertThrows(BydCommunicationException.class, () -> ModbusFrame.validateReply(request, reply));
    }
}

/*
 * Builds Modbus RTU requests for reading and writing holding registers, appending the CRC-16 low
 * byte first, and checks replies against the request that produced them. expectedLength lets a
 * receiver learn the full reply size from its first bytes, and validateReply then checks CRC, unit
 * address, exception replies, the function code and the echo or byte count. Exception code 0x04 is
 * reported with reason NOT_READY; every other failure uses PROTOCOL.
 */
package org.openhab.binding.bydbatterybox.internal.protocol;

import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * Modbus RTU framing and reply validation. Every request is addressed to
 * unit id 1.
 *
 */
@NonNullByDefault
public final class ModbusFrame {

    static final int UNIT_ADDRESS = 0x01;
    static final int FC_READ_HOLDING_REGISTERS = 0x03;
    static final int FC_WRITE_MULTIPLE_REGISTERS = 0x10;
    static final int EXCEPTION_FLAG = 0x80;
    static final int EXCEPTION_SERVER_DEVICE_BUSY_OR_FAILURE = 0x04;
    static final int WRITE_REPLY_LENGTH = 8;
    static final int EXCEPTION_REPLY_LENGTH = 5;
    static final int LENGTH_UNKNOWN = -1;

    private ModbusFrame() {
    }

    public static byte[] readHoldingRegisters(int startRegister, int registerCount) {
        // Yields an 8-byte frame: address, function, big-endian start and count, then two CRC
        // bytes.
        return appendCrc(new byte[] { (byte) UNIT_ADDRESS, (byte) FC_READ_HOLDING_REGISTERS,
                (byte) (startRegister >>> 8), (byte) startRegister,
                (byte) (registerCount >>> 8), (byte) registerCount });
    }

    public static byte[] writeMultipleRegisters(int startRegister, int... values) {
        // Seven header bytes plus two per value; the two-byte CRC is added by appendCrc, and each
        // value is cut to its low 16 bits.
        byte[] frame = new byte[7 + 2 * values.length];
        frame[0] = (byte) UNIT_ADDRESS;
        frame[1] = (byte) FC_WRITE_MULTIPLE_REGISTERS;
        frame[2] = (byte) (startRegister >>> 8);
        frame[3] = (byte) startRegister;
        frame[4] = (byte) (values.length >>> 8);
        frame[5] = (byte) values.length;
        frame[6] = (byte) (2 * values.length);
        for (int i = 0; i < values.length; i++) {
            frame[7 + 2 * i] = (byte) (values[i] >>> 8);
            frame[8 + 2 * i] = (byte) values[i];
        }
        return appendCrc(frame);
    }

    /**
     * @return the exact receive length when it can be derived from the bytes
     *         received up to this point, otherwise {@link #LENGTH_UNKNOWN}
     */
    static int expectedLength(byte[] buffer, int received) throws BydCommunicationException {
        if (received < 2) {
            return LENGTH_UNKNOWN;
        }
        int function = buffer[1] & 0xFF;
        if ((function & EXCEPTION_FLAG) != 0) {
            // Exception replies are address, function, code and CRC, five bytes in all.
            return EXCEPTION_REPLY_LENGTH;
        }
        if (function == FC_WRITE_MULTIPLE_REGISTERS) {
            return WRITE_REPLY_LENGTH;
        }
        if (function == FC_READ_HOLDING_REGISTERS) {
            // Byte 2 is the data byte count; adding address, function, count and the two CRC bytes
            // gives the total, so a count of 16 means 21 bytes.
            return received < 3 ? LENGTH_UNKNOWN : (buffer[2] & 0xFF) + 5;
        }
        throw new BydCommunicationException(BydCommunicationException.Reason.PROTOCOL,
                String.format("unexpected function code 0x%02x", function));
    }

    /**
     * @throws BydCommunicationException on CRC, framing or protocol errors
     */
    static void validateReply(byte[] request, byte[] reply) throws BydCommunicationException {
        // Running the CRC over a frame that includes its own low-first CRC yields 0 when the frame
        // is intact, so no separate comparison is needed.
        if (crc(reply, reply.length) != 0) {
            throw protocolError("CRC error", reply);
        }
        if ((reply[0] & 0xFF) != UNIT_ADDRESS) {
            throw protocolError("unexpected unit address", reply);
        }
        int function = reply[1] & 0xFF;
        // Exception replies are checked before the function mismatch test, because their function
        // code is the request's code with the high bit set.
        if (function == ((request[1] & 0xFF) | EXCEPTION_FLAG)) {
            int code = reply[2] & 0xFF;
            if (code == EXCEPTION_SERVER_DEVICE_BUSY_OR_FAILURE) {
                throw new BydCommunicationException(BydCommunicationException.Reason.NOT_READY,
                        String.format("exception 0x%02x for function 0x%02x", code, request[1] & 0xFF));
            }
            throw protocolError(String.format("exception 0x%02x", code), reply);
        }
        if (function != (request[1] & 0xFF)) {
            throw protocolError("function code mismatch", reply);
        }
        // A write reply must echo address, function, start register and register count, the first
        // six bytes of the request.
        if (function == FC_WRITE_MULTIPLE_REGISTERS && !Arrays.equals(reply, 0, 6, request, 0, 6)) {
            throw protocolError("write echo mismatch", reply);
        }
        if (function == FC_READ_HOLDING_REGISTERS) {
            // The requested register count is read back from the request, and the reply must carry
            // exactly two bytes per register.
            int registers = ((request[4] & 0xFF) << 8) | (request[5] & 0xFF);
            if ((reply[2] & 0xFF) != 2 * registers) {
                throw protocolError("unexpected byte count", reply);
            }
        }
    }

    static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                // Reflected CRC-16 with polynomial 0xA001, starting from 0xFFFF, as used by Modbus
                // RTU.
                crc = (crc & 0x0001) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static byte[] appendCrc(byte[] body) {
        byte[] frame = Arrays.copyOf(body, body.length + 2);
        int crc = crc(body, body.length);
        // Low byte first, the order that makes crc() over the whole frame return 0.
        frame[body.length] = (byte) crc;
        frame[body.length + 1] = (byte) (crc >>> 8);
        return frame;
    }

    private static BydCommunicationException protocolError(String message, byte[] reply) {
        return new BydCommunicationException(BydCommunicationException.Reason.PROTOCOL,
                message + " in reply of " + reply.length + " bytes");
    }
}

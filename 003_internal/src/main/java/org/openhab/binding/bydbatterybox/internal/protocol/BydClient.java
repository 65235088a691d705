/*
 * Builds read sequences from single request/reply exchanges on one BydConnection. Identity and
 * status are read with one request each. A tower measurement or an event log page is started by
 * writing a command, then a state register is polled until ready, and the data is read as
 * fixed-size chunks. Every request passes through transact, which pauses first. All waits go
 * through the Sleeper, so a test can run a full sequence instantly.
 */
package org.openhab.binding.bydbatterybox.internal.protocol;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.bydbatterybox.internal.dto.EventRecord;
import org.openhab.binding.bydbatterybox.internal.dto.SystemInfo;
import org.openhab.binding.bydbatterybox.internal.dto.SystemStatus;
import org.openhab.binding.bydbatterybox.internal.dto.TowerData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the read sequences on top of a {@link BydConnection}: identify, read the status and, per
 * tower, trigger a measurement and collect the result in chunks.
 */
@NonNullByDefault
public class BydClient {

    /** Pauses between requests; replaceable so the sequences run without waiting. */
    @FunctionalInterface
    public interface Sleeper {
        /**
         * The default constructor passes Thread::sleep.
         */
        void sleep(long millis) throws InterruptedException;
    }

    /** Data bytes taken from each chunk reply. */
    static final int CHUNK_PAYLOAD_LENGTH = 128;

    private static final int REG_IDENTITY = 0x0000;
    private static final int REG_IDENTITY_COUNT = 102;
    private static final int REG_STATUS = 0x0500;
    private static final int REG_STATUS_COUNT = 0x19;
    private static final int REG_MEASUREMENT_COMMAND = 0x0550;
    private static final int REG_MEASUREMENT_STATE = 0x0551;
    private static final int REG_MEASUREMENT_DATA = 0x0558;

    private static final int REG_EVENT_COMMAND = 0x05A0;
    private static final int REG_EVENT_STATE = 0x05A1;
    private static final int REG_EVENT_DATA = 0x05A8;

    private static final int REG_SECOND_PASS_COMMAND = 0x0100;
    /**
     * Registers requested per chunk read; readChunks keeps CHUNK_PAYLOAD_LENGTH bytes of each
     * reply.
     */
    private static final int CHUNK_REGISTER_COUNT = 0x40 + 1;
    /** Chunks of a tower measurement. */
    private static final int MEASUREMENT_CHUNKS = 4;
    /** Chunks of the second cell measurement. */
    private static final int SECOND_PASS_CHUNKS = 2;
    /**
     * Written to REG_SECOND_PASS_COMMAND before the second measurement is started.
     */
    private static final int[] SECOND_PASS_COMMAND = { 0x4445, 0x4255, 0x4700 };
    /** Chunks of one event log page. */
    private static final int EVENT_LOG_CHUNKS = 5;

    /** Request marker of a start command. */
    private static final int COMMAND_START = 0x8100;
    /** High byte of a done state register. */
    private static final int STATE_READY_MASK = 0xff00;
    /**
     * Compared with the state after masking. Example: 0x8801 & 0xff00 gives 0x8800, which counts
     * as ready.
     */
    private static final int STATE_READY = 0x8800;

    /** Pause preceding every request, see {@link #transact}. */
    private static final long INTER_FRAME_DELAY_MILLIS = 200;
    /** First wait after a start command before the state register is polled. */
    private static final long READY_FIRST_CHECK_MILLIS = 1000;
    private static final long READY_POLL_MILLIS = 500;
    /**
     * With a first wait of 1000 ms and 500 ms steps, the register is polled at 1000, 1500, … up to
     * 30000 ms of counted waiting.
     */
    private static final long READY_TIMEOUT_MILLIS = 30_000;
    /** Beyond this, one log line tells how long the state register took. */
    private static final long READY_EXPECTED_MILLIS = 1500;

    private final Logger logger = LoggerFactory.getLogger(BydClient.class);

    private final BydConnection connection;
    private final Sleeper sleeper;

    public BydClient(BydConnection connection) {
        this(connection, Thread::sleep);
    }

    public BydClient(BydConnection connection, Sleeper sleeper) {
        this.connection = connection;
        this.sleeper = sleeper;
    }

    public SystemInfo readIdentity() throws BydCommunicationException, InterruptedException {
        return BydDecoder.decodeIdentity(transact(ModbusFrame.readHoldingRegisters(REG_IDENTITY, REG_IDENTITY_COUNT)));
    }

    public SystemStatus readStatus() throws BydCommunicationException, InterruptedException {
        return BydDecoder.decodeStatus(transact(ModbusFrame.readHoldingRegisters(REG_STATUS, REG_STATUS_COUNT)));
    }

    /**
     * Reads one tower's measurement. With {@code extendedCells} a second measurement runs too; if its
     * data cannot be decoded, the first measurement is returned alone.
     */
    public TowerData readTower(int tower, SystemInfo info, boolean extendedCells)
            throws BydCommunicationException, InterruptedException {
        TowerData data = BydDecoder.decodeMeasurement(tower, measure(tower, MEASUREMENT_CHUNKS), info);
        // Towers whose info reports no second-pass cells skip the extra write and measurement.
        if (extendedCells && info.secondPassCellsPerTower() != 0) {
            transact(ModbusFrame.writeMultipleRegisters(REG_SECOND_PASS_COMMAND, SECOND_PASS_COMMAND));
            // Communication failures here propagate; only a decoding failure below falls back to
            // the first measurement.
            byte[] buffer = measure(tower, SECOND_PASS_CHUNKS);
            try {
                return BydDecoder.decodeSecondPass(data, buffer, info);
            } catch (BydCommunicationException e) {
                logger.debug("Ignoring the second measurement of tower {}: {}", tower, e.getMessage());
                return data;
            }
        }
        return data;
    }

    /** Reads one page of a unit's event log; empty when the battery reports no data. */
    public List<EventRecord> readEventLog(int unit) throws BydCommunicationException, InterruptedException {
        // Writes the unit and COMMAND_START into two consecutive registers starting at
        // REG_EVENT_COMMAND.
        transact(ModbusFrame.writeMultipleRegisters(REG_EVENT_COMMAND, unit, COMMAND_START));
        int state = awaitReady(REG_EVENT_STATE);
        // A zero low byte in the state means there is no data to read.
        if ((state & 0x00ff) == 0) {
            logger.debug("Event log of unit {} reports no data, state 0x{}", unit,
                    Integer.toHexString(state));
            return List.of();
        }
        // Five chunks of 128 bytes give a 640-byte buffer to decode.
        return BydDecoder.decodeEventLog(unit, readChunks(REG_EVENT_DATA, EVENT_LOG_CHUNKS));
    }

    /** Starts the tower's measurement, waits until it is done and collects the data chunks. */
    private byte[] measure(int tower, int chunks) throws BydCommunicationException, InterruptedException {
        transact(ModbusFrame.writeMultipleRegisters(REG_MEASUREMENT_COMMAND, tower, COMMAND_START));
        // Unlike readEventLog, the returned state is not inspected here.
        awaitReady(REG_MEASUREMENT_STATE);
        return readChunks(REG_MEASUREMENT_DATA, chunks);
    }

    /**
     * Polls a state register until its high byte reports ready and returns the state; gives up with
     * {@link BydCommunicationException.Reason#NOT_READY} after {@value #READY_TIMEOUT_MILLIS} ms.
     */
    private int awaitReady(int stateRegister) throws BydCommunicationException, InterruptedException {
        byte[] request = ModbusFrame.readHoldingRegisters(stateRegister, 1);
        // Counts only the Sleeper waits done here. The 200 ms pause inside each transact is not
        // included in the log or the timeout.
        long waited = READY_FIRST_CHECK_MILLIS;
        sleeper.sleep(waited);
        // Keeps the first polled state for the log line and the timeout message.
        int first = -1;
        while (true) {
            // Reads the state as an unsigned 16-bit value at byte offset 3 of the reply.
            int state = BydDecoder.u16(transact(request), 3);
            if (first < 0) {
                first = state;
            }
            if ((state & STATE_READY_MASK) == STATE_READY) {
                if (waited > READY_EXPECTED_MILLIS) {
                    logger.debug("Register 0x{} ready after {} ms, first state 0x{}",
                            Integer.toHexString(stateRegister), waited, Integer.toHexString(first));
                }
                return state;
            }
            // Checked after a poll, so the last poll happens at the timeout itself before giving
            // up.
            if (waited >= READY_TIMEOUT_MILLIS) {
                throw new BydCommunicationException(BydCommunicationException.Reason.NOT_READY,
                        String.format("register 0x%04x still 0x%04x after %d ms, first 0x%04x", stateRegister, state,
                                waited, first));
            }
            sleeper.sleep(READY_POLL_MILLIS);
            waited += READY_POLL_MILLIS;
        }
    }

    /** Reads the same register block {@code chunks} times and concatenates the data of the replies. */
    private byte[] readChunks(int register, int chunks) throws BydCommunicationException, InterruptedException {
        // Built once and sent unchanged for every chunk; successive replies are expected to carry
        // successive data.
        byte[] request = ModbusFrame.readHoldingRegisters(register, CHUNK_REGISTER_COUNT);
        // Example: 4 measurement chunks give 512 bytes.
        byte[] buffer = new byte[chunks * CHUNK_PAYLOAD_LENGTH];
        for (int c = 0; c < chunks; c++) {
            byte[] reply = transact(request);
            // Copying starts two bytes past the offset that awaitReady reads its state from. So of
            // the 65 registers read, the first is skipped and the remaining 64 supply exactly 128
            // bytes.
            System.arraycopy(reply, 5, buffer, c * CHUNK_PAYLOAD_LENGTH, CHUNK_PAYLOAD_LENGTH);
        }
        return buffer;
    }

    /** Sends a request after a short pause. */
    private byte[] transact(byte[] request) throws BydCommunicationException, InterruptedException {
        // Every request, state polls included, waits INTER_FRAME_DELAY_MILLIS first.
        sleeper.sleep(INTER_FRAME_DELAY_MILLIS);
        return connection.transact(request);
    }
}

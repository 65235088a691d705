/*
 * Stand-in for the BMU of a BYD Battery-Box (part 003): Modbus RTU frames over TCP, unit 1.
 * FC03 at 0x0000 identity, at 0x0500 status; FC10 at 0x0550 (tower, 0x8100) starts a tower
 * measurement, polled at 0x0551 and read as 128-byte pages at 0x0558 (after FC10 at 0x0100 the
 * next measurement is the second pass of the cells past 128); FC10 at 0x05A0 (unit, 0x8100) reads
 * the next event log page of a unit (0 the BMU, 1.. the towers), polled at 0x05A1, read at 0x05A8.
 * Data read while no measurement is ready answers exception 0x04. SoC, current and cell voltages
 * move with time, and the log gets a new event every minute.
 * Usage: BydBmu <port> <HVM|HVS> <towers> <modules>
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BydBmu implements AutoCloseable {

    private static final int PAGE_BYTES = 128;
    private static final int EVENTS_PER_PAGE = 20;
    private static final int EVENT_BYTES = 30;

    private final boolean hvs;
    private final int towers;
    private final int modules;
    private final long measureMillis;
    private final long eventEveryMillis;
    private final ServerSocket server;
    private Thread serving;
    private final long startNanos = System.nanoTime();
    private final LocalDateTime started = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);

    /** Event logs per unit, newest first. */
    private final List<List<byte[]>> logs = new ArrayList<>();
    private LocalDateTime nextEvent;
    private int eventCount;
    private int systemState = 3;
    private double soc = 55;
    private double current;
    private double chargedWh = 1_234_000;
    private double dischargedWh = 1_105_000;
    private long lastNanos = startNanos;

    public static void main(String[] args) throws Exception {
        BydBmu bmu = new BydBmu(Integer.parseInt(args[0]), "HVS".equalsIgnoreCase(args[1]),
                Integer.parseInt(args[2]), Integer.parseInt(args[3]), 1000, 60_000);
        System.out.println("BydBmu on port " + bmu.port() + ": " + args[1] + ", " + args[2] + " tower(s) of " + args[3]
                + " module(s)");
        bmu.serve();
    }

    public BydBmu(int port, boolean hvs, int towers, int modules, long measureMillis, long eventEveryMillis)
            throws IOException {
        this.hvs = hvs;
        this.towers = towers;
        this.modules = modules;
        this.measureMillis = measureMillis;
        this.eventEveryMillis = eventEveryMillis;
        this.server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        this.nextEvent = started.plus(eventEveryMillis, ChronoUnit.MILLIS);
        // A few events before the start, at times fixed within the hour, so a restart shows the same log.
        LocalDateTime hour = started.truncatedTo(ChronoUnit.HOURS);
        for (int unit = 0; unit <= towers; unit++) {
            logs.add(new ArrayList<>());
        }
        log(0, hour.minusHours(26), 1, 1); // power off: LED button pressed
        log(0, hour.minusHours(25), 32, 3, 0); // system state Standby -> Active
        log(0, hour.minusHours(3), 111, 2); // clock set from the internet
        log(0, hour.minusHours(2), 2, 1, 6); // BMU error 6 appeared
        log(0, hour.minusHours(1), 2, 0, 6); // and disappeared
        for (int unit = 1; unit <= towers; unit++) {
            byte[] timing = new byte[23];
            timing[9] = 54;
            logTower(unit, hour.minusHours(4), 3, timing);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Starts serving on a daemon thread. */
    public BydBmu start() {
        Thread thread = new Thread(this::serve, "BydBmu");
        thread.setDaemon(true);
        thread.start();
        serving = thread;
        return this;
    }

    /** Stops serving; the port is free again once it returns. */
    @Override
    public void close() throws IOException {
        server.close();
        Thread thread = serving;
        if (thread != null) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread thread = new Thread(() -> session(socket), "BydBmu session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One connection: its own measurement and event log cursor. */
    private void session(Socket socket) {
        long readyAt = 0;
        byte[] data = null;
        int dataPage = 0;
        boolean secondPass = false;
        int eventUnit = -1;
        int eventPage = 0;
        try (socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                byte[] head = new byte[7];
                in.readFully(head, 0, 2);
                int fc = head[1] & 0xFF;
                byte[] frame;
                if (fc == 0x03) {
                    frame = Arrays.copyOf(head, 8);
                    in.readFully(frame, 2, 6);
                } else if (fc == 0x10) {
                    in.readFully(head, 2, 5);
                    frame = Arrays.copyOf(head, 7 + (head[6] & 0xFF) + 2);
                    in.readFully(frame, 7, frame.length - 7);
                } else {
                    return;
                }
                if (crc(frame, frame.length) != 0 || frame[0] != 1) {
                    continue;
                }
                int register = u16(frame, 2);
                int count = u16(frame, 4);
                byte[] reply;
                if (fc == 0x10) {
                    int first = u16(frame, 7);
                    if (register == 0x0100 && count == 3) {
                        // "DEBUG": the next measurement is the second pass.
                        secondPass = first == 0x4445;
                    } else if (register == 0x0550 && count == 2 || register == 0x05A0 && count == 2) {
                        if (register == 0x0550) {
                            data = measurement(first, secondPass);
                            secondPass = false;
                        } else {
                            // Asking the same unit again turns to its next, older page.
                            eventPage = first == eventUnit ? eventPage + 1 : 0;
                            eventUnit = first;
                            data = eventPage(first, eventPage);
                        }
                        readyAt = System.nanoTime() + measureMillis * 1_000_000L;
                        dataPage = 0;
                    } else {
                        out.write(exception(fc, 0x02));
                        continue;
                    }
                    out.write(withCrc(Arrays.copyOf(frame, 6)));
                    continue;
                }
                boolean ready = data != null && System.nanoTime() - readyAt >= 0;
                if (register == 0x0000) {
                    reply = identity();
                } else if (register == 0x0500) {
                    reply = status();
                } else if (register == 0x0551 || register == 0x05A1) {
                    // Busy while measuring; ready 0x8801 with data, 0x8800 without.
                    reply = new byte[2];
                    put16(reply, 0, !ready ? 0x8100 : data.length > 0 ? 0x8801 : 0x8800);
                } else if ((register == 0x0558 || register == 0x05A8) && ready
                        && (dataPage + 1) * PAGE_BYTES <= data.length && count >= 1) {
                    reply = new byte[2 * count];
                    put16(reply, 0, dataPage);
                    System.arraycopy(data, dataPage * PAGE_BYTES, reply, 2, Math.min(PAGE_BYTES, reply.length - 2));
                    dataPage++;
                } else if (register == 0x0558 || register == 0x05A8) {
                    out.write(exception(fc, 0x04));
                    continue;
                } else {
                    out.write(exception(fc, 0x02));
                    continue;
                }
                byte[] body = new byte[3 + 2 * count];
                body[0] = 1;
                body[1] = 3;
                body[2] = (byte) (2 * count);
                System.arraycopy(reply, 0, body, 3, Math.min(reply.length, 2 * count));
                out.write(withCrc(body));
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    /** Registers from 0x0000: serial, firmware, topology, type and clock. */
    private byte[] identity() {
        byte[] r = new byte[204];
        ascii(r, 0, "P03BMU" + (hvs ? "HVS" : "HVM") + "00000001");
        r[24] = 3; // BMU firmware A 3.24, B 3.21, BMS 3.16
        r[25] = 24;
        r[26] = 3;
        r[27] = 21;
        r[28] = 3;
        r[29] = 16;
        r[30] = 0; // active BMU section A
        r[31] = 0; // active BMS section A
        r[32] = 0; // inverter: Fronius HV
        r[33] = (byte) (towers << 4 | modules);
        r[34] = (byte) (hvs ? 2 : 1);
        r[35] = 1; // on grid
        r[36] = 1; // three-phase
        stamp(r, 198, LocalDateTime.now());
        return r;
    }

    /** Registers from 0x0500: the whole system. */
    private synchronized byte[] status() {
        advance();
        int[][] cells = new int[towers][];
        int max = 0;
        int min = Integer.MAX_VALUE;
        for (int t = 0; t < towers; t++) {
            cells[t] = cells(t + 1);
            max = Math.max(max, Arrays.stream(cells[t]).max().orElse(0));
            min = Math.min(min, Arrays.stream(cells[t]).min().orElse(0));
        }
        int volts = Arrays.stream(cells[0]).sum() / 10;
        byte[] r = new byte[50];
        put16(r, 0, (int) Math.round(soc));
        put16(r, 2, max / 10);
        put16(r, 4, min / 10);
        put16(r, 6, 99);
        put16(r, 8, (int) Math.round(current * 10));
        put16(r, 10, volts);
        put16(r, 12, temperature(3));
        put16(r, 14, temperature(0));
        put16(r, 16, 27);
        put16(r, 26, 0); // no errors
        r[28] = 5; // parameter table 5.8
        r[29] = 8;
        put16(r, 32, volts - 50);
        put32(r, 34, Math.round(chargedWh / 100));
        put32(r, 38, Math.round(dischargedWh / 100));
        return r;
    }

    /** One tower's measurement: 512 bytes, or for the second pass the 256 bytes of the cells past 128. */
    private synchronized byte[] measurement(int tower, boolean second) {
        advance();
        if (tower < 1 || tower > towers) {
            return new byte[0];
        }
        int[] cells = cells(tower);
        byte[] b = new byte[second ? 256 : 512];
        int from = second ? 128 : 0;
        int to = Math.min(cells.length, from + 128);
        for (int i = from; i < to; i++) {
            put16(b, 96 + 2 * (i - from), cells[i]);
            // Cells well above the average balance.
            if (cellOffset(i) >= 5 && soc > 40) {
                int bit = i - from;
                put16(b, 12 + 2 * (bit / 16), u16(b, 12 + 2 * (bit / 16)) | 1 << bit % 16);
            }
        }
        b[65] = (byte) (second ? 1 : 0);
        if (second) {
            return b;
        }
        put32(b, 28, Math.round(chargedWh / towers));
        put32(b, 32, Math.round(dischargedWh / towers));
        int volts = Arrays.stream(cells).sum() / 100;
        put16(b, 40, volts);
        put16(b, 46, volts - 5);
        put16(b, 48, (int) Math.round(soc * 10));
        put16(b, 50, 99);
        put16(b, 52, (int) Math.round(current * 10 / towers));
        b[60] = 16; // BMS firmware 3.16 / 3.15
        b[61] = 3;
        b[62] = 15;
        b[63] = 3;
        ascii(b, 66, "P03T" + tower + (hvs ? "HVS" : "HVM") + "0000000" + tower);
        int sensors = Math.min(64, modules * (hvs ? 12 : 8));
        for (int s = 0; s < sensors; s++) {
            b[354 + s] = (byte) temperature(s);
        }
        return b;
    }

    /** Cell voltages in mV: they follow the SoC and the current, each cell a few mV off. */
    private int[] cells(int tower) {
        int[] cells = new int[modules * (hvs ? 32 : 16)];
        double seconds = (System.nanoTime() - startNanos) / 1e9;
        for (int i = 0; i < cells.length; i++) {
            cells[i] = (int) Math.round(3200 + 2 * soc + current / towers + cellOffset(i) + tower
                    + 2 * Math.sin(seconds / 7 + i));
        }
        return cells;
    }

    private static int cellOffset(int cell) {
        return cell * 37 % 13 - 6;
    }

    private int temperature(int sensor) {
        return 19 + sensor % 4 + (int) Math.abs(current) / 5;
    }

    /** Moves the battery on: the current swings between charging and discharging every 15 minutes. */
    private void advance() {
        long now = System.nanoTime();
        double hours = (now - lastNanos) / 3.6e12;
        lastNanos = now;
        double power = current * 3.3 * (hvs ? 32 : 16) * modules;
        if (power > 0) {
            chargedWh += power * hours;
        } else {
            dischargedWh -= power * hours;
        }
        soc = Math.max(5, Math.min(100, soc + 100 * power * hours / (towers * modules * (hvs ? 2560 : 2760))));
        current = 12 * Math.sin((now - startNanos) / 1e9 * 2 * Math.PI / 900 + 0.3);
    }

    /** The page of a unit's log, newest first, with 20 records of 30 bytes, or no data past its end. */
    private synchronized byte[] eventPage(int unit, int page) {
        advance();
        // Adds the events that fell due since the last read: state changes of the BMU, SoC records of the towers.
        while (!nextEvent.isAfter(LocalDateTime.now())) {
            int eventUnit = eventCount++ % (towers + 1);
            if (eventUnit == 0) {
                int previous = systemState;
                systemState = previous == 3 ? 0 : 3;
                log(0, nextEvent, 32, systemState, previous);
            } else {
                byte[] data = new byte[23];
                data[9] = (byte) Math.round(soc);
                data[10] = 99;
                put16le(data, 11, Arrays.stream(cells(eventUnit)).sum() / 100);
                put16le(data, 15, (int) Math.round(current * 10 / towers));
                logTower(eventUnit, nextEvent, 4, data);
            }
            nextEvent = nextEvent.plus(eventEveryMillis, ChronoUnit.MILLIS);
        }
        List<byte[]> log = unit >= 0 && unit < logs.size() ? logs.get(unit) : List.of();
        int first = page * EVENTS_PER_PAGE;
        if (first >= log.size()) {
            return new byte[0];
        }
        byte[] b = new byte[640];
        for (int i = first; i < Math.min(log.size(), first + EVENTS_PER_PAGE); i++) {
            System.arraycopy(log.get(i), 0, b, (i - first) * EVENT_BYTES, EVENT_BYTES);
        }
        return b;
    }

    private void log(int unit, LocalDateTime time, int code, int... data) {
        byte[] payload = new byte[23];
        for (int i = 0; i < data.length; i++) {
            payload[i] = (byte) data[i];
        }
        logTower(unit, time, code, payload);
    }

    private void logTower(int unit, LocalDateTime time, int code, byte[] payload) {
        byte[] record = new byte[EVENT_BYTES];
        record[0] = (byte) code;
        stamp(record, 1, time);
        System.arraycopy(payload, 0, record, 7, 23);
        List<byte[]> log = logs.get(unit);
        int at = 0;
        while (at < log.size() && compare(log.get(at), record) > 0) {
            at++;
        }
        log.add(at, record);
    }

    /** Orders records by their stamps. */
    private static int compare(byte[] a, byte[] b) {
        return Arrays.compareUnsigned(a, 1, 7, b, 1, 7);
    }

    private static void stamp(byte[] b, int off, LocalDateTime time) {
        b[off] = (byte) (time.getYear() - 2000);
        b[off + 1] = (byte) time.getMonthValue();
        b[off + 2] = (byte) time.getDayOfMonth();
        b[off + 3] = (byte) time.getHour();
        b[off + 4] = (byte) time.getMinute();
        b[off + 5] = (byte) time.getSecond();
    }

    private static void ascii(byte[] b, int off, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, b, off, Math.min(24, bytes.length));
    }

    private static byte[] exception(int fc, int code) {
        return withCrc(new byte[] { 1, (byte) (fc | 0x80), (byte) code });
    }

    private static byte[] withCrc(byte[] body) {
        byte[] frame = Arrays.copyOf(body, body.length + 2);
        int crc = crc(body, body.length);
        frame[body.length] = (byte) crc;
        frame[body.length + 1] = (byte) (crc >>> 8);
        return frame;
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static int u8(byte[] b, int off) {
        return b[off] & 0xFF;
    }

    private static int u16(byte[] b, int off) {
        return u8(b, off) << 8 | u8(b, off + 1);
    }

    private static void put16(byte[] b, int off, int value) {
        b[off] = (byte) (value >>> 8);
        b[off + 1] = (byte) value;
    }

    private static void put16le(byte[] b, int off, int value) {
        b[off] = (byte) value;
        b[off + 1] = (byte) (value >>> 8);
    }

    /** 32-bit counters go low word first. */
    private static void put32(byte[] b, int off, long value) {
        put16(b, off, (int) value);
        put16(b, off + 2, (int) (value >>> 16));
    }
}

/*
 * Stand-in for the brick daemon (brickd) and the devices behind it: a RED Brick with a Barometer Bricklet, a
 * Distance IR Bricklet 2.0 and an LED Strip Bricklet on its ports, spoken to over the tinkerforge library's binary
 * TCP protocol (8-byte header: uid, length, function id, sequence number and response-expected flag, error code).
 * It answers getIdentity and the devices' getters, acknowledges setters when a response is expected and sends the
 * callbacks at the periods set. Pressure and distance move with time; the LED strip keeps what is set.
 * Run: standin.BrickDaemon <port> <barometerUid> <distanceIrV2Uid> <redBrickUid> <ledStripUid>
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Four devices are built first, keyed by the uid number a header carries, and only then do the
 * accepting and callback threads start, so the map is complete before any lookup. Each accepted
 * connection gets a reader thread that decodes one packet at a time. It runs identity or handle
 * under that device's lock and writes a reply only when the header's flag asks for one. Every 10
 * ms the callback thread takes the same locks, asks each device for its due callbacks and copies
 * each packet to every client. Writes lock the stream, so a reply and a callback never interleave
 * their bytes. Closing the server socket and the client streams ends the loops.
 */
public class BrickDaemon implements AutoCloseable {

    private static final String BASE58 = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final int ERROR_INVALID_PARAMETER = 1;
    private static final int ERROR_NOT_SUPPORTED = 2;

    private final ServerSocket server;
    private final Map<Integer, Device> devices = new LinkedHashMap<>();
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private final long start = System.currentTimeMillis();

    public BrickDaemon(int port, String barometerUid, String distanceUid, String redUid, String stripUid)
            throws IOException {
        add(new Device(redUid, "0", '0', 17, 2, 0, 13));
        add(new Barometer(barometerUid, redUid, 'a'));
        add(new DistanceIR(distanceUid, redUid, 'b'));
        add(new LedStrip(stripUid, redUid, 'c'));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "brickd-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        Thread callbacks = new Thread(this::sendCallbacks, "brickd-callbacks");
        callbacks.setDaemon(true);
        callbacks.start();
    }

    public static void main(String[] args) throws Exception {
        try (BrickDaemon daemon = new BrickDaemon(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4])) {
            System.out.println("brick daemon on 127.0.0.1:" + daemon.getPort());
            Thread.currentThread().join();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (OutputStream client : clients) {
            client.close();
        }
    }

    private void add(Device device) {
        devices.put(device.uidNumber, device);
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "brickd-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Reads request packets and answers those that expect a response. */
    private void serve(Socket socket) {
        OutputStream out = null;
        try (socket; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            out = socket.getOutputStream();
            clients.add(out);
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                int length = header[4] & 0xFF;
                if (length < 8) {
                    return;
                }
                byte[] payload = new byte[length - 8];
                in.readFully(payload);
                ByteBuffer request = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                int uid = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt();
                int function = header[5] & 0xFF;
                boolean responseExpected = (header[6] & 0x08) != 0;
                Device device = devices.get(uid);
                if (device == null) {
                    continue; // broadcasts (enumerate, disconnect probe) and unknown uids: no answer
                }
                ByteBuffer response = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
                int error;
                synchronized (device) {
                    error = function == 255 ? device.identity(response) : device.handle(function, request, response);
                }
                if (responseExpected) {
                    byte[] packet = new byte[8 + (error == 0 ? response.position() : 0)];
                    System.arraycopy(header, 0, packet, 0, 4);
                    packet[4] = (byte) packet.length;
                    packet[5] = header[5];
                    packet[6] = header[6];
                    packet[7] = (byte) (error << 6);
                    System.arraycopy(response.array(), 0, packet, 8, packet.length - 8);
                    send(out, packet);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            clients.remove(out);
        }
    }

    private void send(OutputStream out, byte[] packet) {
        synchronized (out) {
            try {
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                clients.remove(out);
            }
        }
    }

    /** Every 10 ms, the callbacks that are due go to every client. */
    private void sendCallbacks() {
        while (!server.isClosed()) {
            long now = System.currentTimeMillis();
            for (Device device : devices.values()) {
                synchronized (device) {
                    device.callbacks(now, (function, payload) -> {
                        byte[] packet = new byte[8 + payload.length];
                        ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).putInt(device.uidNumber);
                        packet[4] = (byte) packet.length;
                        packet[5] = (byte) function;
                        System.arraycopy(payload, 0, packet, 8, payload.length);
                        clients.forEach(out -> send(out, packet));
                    });
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Seconds since the start, which pressure and distance move with. */
    double seconds() {
        return (System.currentTimeMillis() - start) / 1000.0;
    }

    /** The uid's number as the library puts it into the header (base58, folded to 32 bits where longer). */
    static int uidNumber(String uid) {
        BigInteger value = BigInteger.ZERO;
        for (char c : uid.toCharArray()) {
            int digit = BASE58.indexOf(c);
            if (digit < 0) {
                throw new IllegalArgumentException("Not a uid: " + uid);
            }
            value = value.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit));
        }
        long n = value.longValue();
        if (n > 0xFFFFFFFFL) {
            long low = n & 0xFFFFFFFFL;
            long high = (n >>> 32) & 0xFFFFFFFFL;
            n = (low & 0x00000FFFL) | ((low & 0x0F000000L) >> 12) | ((high & 0x0000003FL) << 16)
                    | ((high & 0x000F0000L) << 6) | ((high & 0x3F000000L) << 2);
        }
        return (int) n;
    }

    interface Callbacks {
        void send(int function, byte[] payload);
    }

    /** A device: its identity; functions it doesn't know are answered "not supported". */
    static class Device {
        final String uid;
        final int uidNumber;
        final String connectedUid;
        final char position;
        final int deviceIdentifier;
        final int[] firmware;

        Device(String uid, String connectedUid, char position, int deviceIdentifier, int... firmware) {
            this.uid = uid;
            this.uidNumber = uidNumber(uid);
            this.connectedUid = connectedUid;
            this.position = position;
            this.deviceIdentifier = deviceIdentifier;
            this.firmware = firmware;
        }

        int identity(ByteBuffer response) {
            response.put(field8(uid)).put(field8(connectedUid)).put((byte) position);
            response.put((byte) 1).put((byte) 0).put((byte) 0);
            for (int part : firmware) {
                response.put((byte) part);
            }
            response.putShort((short) deviceIdentifier);
            return 0;
        }

        int handle(int function, ByteBuffer request, ByteBuffer response) {
            return ERROR_NOT_SUPPORTED;
        }

        void callbacks(long now, Callbacks out) {
        }
    }

    /** A string field of 8 bytes, padded with zeros. */
    static byte[] field8(String text) {
        byte[] field = new byte[8];
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, field, 0, Math.min(8, bytes.length));
        return field;
    }

    /** A value sent each period (ms) when it changed since the last one sent, as the older bricklets do. */
    static class Periodic {
        long period;
        long due;
        long last = Long.MIN_VALUE;

        boolean due(long now, long value, boolean onlyChanges) {
            if (period == 0 || now < due || (onlyChanges && value == last)) {
                return false;
            }
            due = now + period;
            last = value;
            return true;
        }
    }

    class Barometer extends Device {
        int reference = 1013250;
        final int[] averaging = { 25, 10, 10 };
        int i2cMode;
        final Periodic pressureCallback = new Periodic();
        final Periodic altitudeCallback = new Periodic();
        final byte[][] thresholds = new byte[2][];

        Barometer(String uid, String connectedUid, char position) {
            super(uid, connectedUid, position, 221, 2, 0, 4);
        }

        /** Air pressure in 1/1000 hPa, a slow wave around 1000 hPa. */
        int pressure() {
            return 1000000 + (int) Math.round(8000 * Math.sin(seconds() / 30.0));
        }

        /** Altitude in cm from the pressure and the reference (international barometric formula). */
        int altitude() {
            return (int) Math.round(4433000 * (1 - Math.pow((double) pressure() / reference, 1 / 5.255)));
        }

        @Override
        int handle(int function, ByteBuffer request, ByteBuffer response) {
            switch (function) {
                case 1 -> response.putInt(pressure());
                case 2 -> response.putInt(altitude());
                case 3 -> pressureCallback.period = request.getInt() & 0xFFFFFFFFL;
                case 4 -> response.putInt((int) pressureCallback.period);
                case 5 -> altitudeCallback.period = request.getInt() & 0xFFFFFFFFL;
                case 6 -> response.putInt((int) altitudeCallback.period);
                // Thresholds are only stored and echoed back. callbacks() never sends the air
                // pressure or altitude reached callbacks (17, 18), which the Barometer Bricklet
                // sends when a threshold is met.
                case 7, 9 -> thresholds[(function - 7) / 2] = request.array().clone();
                case 8, 10 -> response.put(thresholds[(function - 8) / 2] == null ? new byte[] { 'x', 0, 0, 0, 0, 0,
                        0, 0, 0 } : thresholds[(function - 8) / 2]);
                case 13 -> {
                    int value = request.getInt();
                    if (value < 10000 || value > 1200000) {
                        return ERROR_INVALID_PARAMETER;
                    }
                    reference = value;
                }
                case 19 -> response.putInt(reference);
                case 20 -> {
                    // The averaging lengths are kept for the getter only and pressure() stays a
                    // plain wave, whereas on the Barometer Bricklet they smooth the measured
                    // pressure.
                    for (int i = 0; i < 3; i++) {
                        averaging[i] = request.get() & 0xFF;
                    }
                }
                case 21 -> response.put((byte) averaging[0]).put((byte) averaging[1]).put((byte) averaging[2]);
                case 22 -> i2cMode = request.get() & 0xFF;
                case 23 -> response.put((byte) i2cMode);
                // Functions the Barometer Bricklet answers, such as the debounce period (11, 12)
                // and chip temperature (14), end here as "not supported".
                default -> {
                    return ERROR_NOT_SUPPORTED;
                }
            }
            return 0;
        }

        @Override
        void callbacks(long now, Callbacks out) {
            int pressure = pressure();
            if (pressureCallback.due(now, pressure, true)) {
                out.send(15, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(pressure).array());
            }
            int altitude = altitude();
            if (altitudeCallback.due(now, altitude, true)) {
                out.send(16, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(altitude).array());
            }
        }
    }

    /** A V2 bricklet's callback configuration: period, value-has-to-change and a threshold. */
    static class Configured extends Periodic {
        boolean valueHasToChange;
        char option = 'x';
        long min;
        long max;

        boolean due(long now, long value) {
            boolean inside = value >= min && value <= max;
            boolean passes = switch (option) {
                case 'o' -> !inside;
                case 'i' -> inside;
                case '<' -> value < min;
                case '>' -> value > min;
                default -> true;
            };
            return passes && due(now, value, valueHasToChange);
        }
    }

    class DistanceIR extends Device {
        final Configured distanceCallback = new Configured();
        final Configured analogCallback = new Configured();
        int movingAverage = 25;
        int distanceLed = 3;
        int statusLed = 3;
        int sensorType;

        DistanceIR(String uid, String connectedUid, char position) {
            super(uid, connectedUid, position, 2125, 2, 0, 2);
        }

        /** Distance in mm, an object moving between 10 and 70 cm. */
        int distance() {
            return 400 + (int) Math.round(300 * Math.sin(seconds() / 10.0));
        }

        /** The sensor's ADC value, falling as the object moves away. */
        long analog() {
            return Math.round(2097151 * 60.0 / (distance() + 60));
        }

        @Override
        int handle(int function, ByteBuffer request, ByteBuffer response) {
            switch (function) {
                case 1 -> response.putShort((short) distance());
                case 2, 6 -> {
                    Configured c = function == 2 ? distanceCallback : analogCallback;
                    c.period = request.getInt() & 0xFFFFFFFFL;
                    c.valueHasToChange = request.get() != 0;
                    c.option = (char) request.get();
                    c.min = function == 2 ? request.getShort() & 0xFFFF : request.getInt() & 0xFFFFFFFFL;
                    c.max = function == 2 ? request.getShort() & 0xFFFF : request.getInt() & 0xFFFFFFFFL;
                    c.last = Long.MIN_VALUE;
                }
                case 3, 7 -> {
                    Configured c = function == 3 ? distanceCallback : analogCallback;
                    response.putInt((int) c.period).put((byte) (c.valueHasToChange ? 1 : 0)).put((byte) c.option);
                    if (function == 3) {
                        response.putShort((short) c.min).putShort((short) c.max);
                    } else {
                        response.putInt((int) c.min).putInt((int) c.max);
                    }
                }
                case 5 -> response.putInt((int) analog());
                case 9 -> {
                    int value = request.getShort() & 0xFFFF;
                    if (value < 1 || value > 1000) {
                        return ERROR_INVALID_PARAMETER;
                    }
                    // Moving average and sensor type (13) are kept for their getters only, and
                    // distance() and analog() ignore them. On the Distance IR Bricklet 2.0 they
                    // set how many samples are averaged and which sensor's curve turns the analog
                    // value into a distance.
                    movingAverage = value;
                }
                case 10 -> response.putShort((short) movingAverage);
                case 11 -> distanceLed = request.get() & 0xFF;
                case 12 -> response.put((byte) distanceLed);
                case 13 -> sensorType = request.get() & 0xFF;
                case 14 -> response.put((byte) sensorType);
                case 239 -> statusLed = request.get() & 0xFF;
                case 240 -> response.put((byte) statusLed);
                // The functions common to 2.0 bricklets other than the status LED, such as chip
                // temperature and reset, are answered "not supported" here, unlike on the Distance
                // IR Bricklet 2.0.
                default -> {
                    return ERROR_NOT_SUPPORTED;
                }
            }
            return 0;
        }

        @Override
        void callbacks(long now, Callbacks out) {
            int distance = distance();
            if (distanceCallback.due(now, distance)) {
                out.send(4, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) distance).array());
            }
            long analog = analog();
            if (analogCallback.due(now, analog)) {
                out.send(8, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) analog).array());
            }
        }
    }

    class LedStrip extends Device {
        static final int LEDS = 320;
        final short[][] values = new short[4][LEDS]; // r, g, b, w
        int frameDuration = 100;
        long clockFrequency = 1666666;
        int chipType = 2801;
        int channelMapping = 36;
        boolean frameRenderedCallback = true;
        int rendered;
        long nextFrame;

        LedStrip(String uid, String connectedUid, char position) {
            super(uid, connectedUid, position, 231, 2, 0, 7);
        }

        @Override
        int handle(int function, ByteBuffer request, ByteBuffer response) {
            switch (function) {
                case 1, 11, 2, 12 -> {
                    int colors = function < 10 ? 3 : 4;
                    int count = function < 10 ? 16 : 12;
                    int index = request.getShort() & 0xFFFF;
                    int length = request.get() & 0xFF;
                    if (length > count || index + length > LEDS) {
                        return ERROR_INVALID_PARAMETER;
                    }
                    for (int color = 0; color < colors; color++) {
                        for (int i = 0; i < count; i++) {
                            if (function == 1 || function == 11) {
                                byte value = request.get();
                                if (i < length) {
                                    values[color][index + i] = (short) (value & 0xFF);
                                }
                            } else {
                                response.put((byte) (i < length ? values[color][index + i] : 0));
                            }
                        }
                    }
                    if (function == 1 || function == 11) {
                        rendered = Math.max(rendered, index + length);
                    }
                }
                case 3 -> frameDuration = request.getShort() & 0xFFFF;
                case 4 -> response.putShort((short) frameDuration);
                // The supply voltage is not measured as on the LED Strip Bricklet. It steps
                // through 4950 to 4959 mV with the seconds since the start.
                case 5 -> response.putShort((short) (4950 + (int) (seconds() % 10)));
                case 7 -> {
                    long value = request.getInt() & 0xFFFFFFFFL;
                    if (value < 10000 || value > 2000000) {
                        return ERROR_INVALID_PARAMETER;
                    }
                    clockFrequency = value;
                }
                case 8 -> response.putInt((int) clockFrequency);
                case 9 -> chipType = request.getShort() & 0xFFFF;
                case 10 -> response.putShort((short) chipType);
                case 13 -> channelMapping = request.get() & 0xFF;
                case 14 -> response.put((byte) channelMapping);
                case 15, 16 -> frameRenderedCallback = function == 15;
                case 17 -> response.put((byte) (frameRenderedCallback ? 1 : 0));
                default -> {
                    return ERROR_NOT_SUPPORTED;
                }
            }
            return 0;
        }

        /** Once a frame (frameDuration ms), the number of LEDs rendered, where something was set. */
        @Override
        void callbacks(long now, Callbacks out) {
            if (now < nextFrame || frameDuration == 0) {
                return;
            }
            nextFrame = now + frameDuration;
            if (frameRenderedCallback && rendered > 0) {
                out.send(6, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) rendered).array());
            }
        }
    }
}

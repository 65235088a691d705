package org.openhab.binding.wundasmart.internal.discovery;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.openhab.binding.wundasmart.internal.WundaSmartBindingConstants;
import org.openhab.binding.wundasmart.internal.datamap.ConfigString;
import org.openhab.binding.wundasmart.internal.datamap.DataMapper;
import org.openhab.binding.wundasmart.internal.handler.WundaSmartBridgeHandler;
import org.openhab.core.config.core.Configuration;
import org.openhab.core.config.discovery.AbstractDiscoveryService;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.config.discovery.DiscoveryResultBuilder;
import org.openhab.core.config.discovery.DiscoveryService;
import org.openhab.core.thing.ThingTypeUID;
import org.openhab.core.thing.ThingUID;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link WundaSmartBridgeDiscoveryService} implements discover of wundasmart bridge devices.
 * Note: hubs reply to the port advertised in the broadcast discovery query.
 * 
 */
@Component(service = DiscoveryService.class, immediate = true, configurationPid = "discovery.wundasmart")
@NonNullByDefault
public class WundaSmartBridgeDiscoveryService extends AbstractDiscoveryService {
    /** how long a manual scan runs before discovery is stopped */
    private static final int SCAN_TIME_IN_SECONDS = 5;

    /** receive timeout after which the discovery query is sent again */
    private static final int REFRESH_INTERVAL_IN_MILLISECONDS = 60_000;

    /** address the discovery query is sent to and answered on, and its UDP port: settings "address" and "port" */
    private final String discoveryAddress;
    private final int discoveryPort;

    /** actual discovery thread */
    class DiscoveryThread extends Thread {
        /** UDP port the discovery query is sent to unless the setting "port" gives another */
        private static final int DISCOVERY_PORT = 15000;

        /**
         * local port responses are received on; advertised in the discovery query.
         * 0 while no receive socket is open.
         */
        private int listeningPort = 0;

        /** builtin handler to log uncaught exceptions. */
        private class ExceptionHandler implements UncaughtExceptionHandler {
            @Override
            public void uncaughtException(@Nullable Thread thread, @Nullable Throwable throwable) {
                logger.error("discovery thread died: ", throwable);
            }
        };

        public DiscoveryThread() {
            // log exceptions escaping run()
            setUncaughtExceptionHandler(new ExceptionHandler());
        }

        /** send discovery packet and listen for responses */
        public void run() {
            logger.trace("thread starting");

            // rx buffer is only used for receiving discovery announces
            byte[] buffer = new byte[65536];
            DatagramPacket incomingPacket = new DatagramPacket(buffer, buffer.length);

            while (!isInterrupted()) {
                try {
                    try (final DatagramSocket socket = new DatagramSocket(0,
                            InetAddress.getByName(discoveryAddress))) {
                        WundaSmartBridgeDiscoveryService.this.rxSocket = socket;
                        socket.setReuseAddress(true);
                        socket.setSoTimeout(REFRESH_INTERVAL_IN_MILLISECONDS);

                        // responses are sent to the port advertised in the query
                        this.listeningPort = socket.getLocalPort();

                        discoverWundaSmart();

                        // listen for responses to the broadcast
                        while (!isInterrupted()) {
                            try {
                                // wait for incoming packet
                                socket.receive(incomingPacket);

                                String bcast = new String(incomingPacket.getData(), 0, incomingPacket.getLength(),
                                        StandardCharsets.US_ASCII);
                                bcast = bcast.trim();

                                // only accept hub announcements
                                if (bcast.startsWith("<broadcast><hardware ") && bcast.endsWith(" /></broadcast>")) {
                                    String name = null;
                                    String sn = null;
                                    String type = null;

                                    final Map<String, String> properties = new HashMap<String, String>(2);

                                    // build a map of the attributes returned in the message.
                                    // these are passed on as discovered properties
                                    int kvstart = 21;

                                    while (kvstart > 0 && kvstart < bcast.length() - 15) {
                                        String kkey = null;
                                        String kval = "";
                                        int kvend = -1;

                                        int kveq = bcast.indexOf("=\"", kvstart);

                                        // are we looking at a key-value pair, or a bare attribute before one.
                                        if (kveq > 0 && kveq < bcast.indexOf(' ', kvstart)) {
                                            kvend = bcast.indexOf("\" ", kveq + 2);
                                            kkey = bcast.substring(kvstart, kveq);
                                            kval = bcast.substring(kveq + 2, kvend);
                                            kvstart = kvend >= 0 ? kvend + 2 : kvend;
                                        } else {
                                            // bare attribute without a value
                                            kvend = bcast.indexOf(' ', kvstart);
                                            kkey = bcast.substring(kvstart, kvend);
                                            kvstart = kvend >= 0 ? kvend + 1 : kvend;
                                        }

                                        logger.trace("{}: {}", kkey, kval);

                                        // map announcement keys to configuration names
                                        switch (kkey) {
                                            case "sn":
                                                sn = kval;
                                                break;

                                            // name and type are not stored as properties
                                            case "name":
                                                name = URLDecoder.decode(kval, StandardCharsets.UTF_8);
                                                continue;

                                            case "type":
                                                type = kval;
                                                continue;

                                            case "hardwareversion":
                                                kkey = "device_hard_version";
                                                break;
                                            case "softwareversion":
                                                kkey = "device_soft_version";
                                                break;
                                            case "mac":
                                                kkey = "eth_mac";
                                                kval = kval.toUpperCase(Locale.ROOT);
                                                break;
                                            case "ip":
                                                kkey = "eth_ip_ro";
                                                break;

                                            default:
                                                // other keys are passed on unchanged
                                                break;
                                        }
                                        properties.put(kkey, kval);
                                    }

                                    if (name != null && sn != null && type != null) {
                                        final WundaSmartBridgeHandler hub = WundaSmartBridgeHandler.knownHubs.get(sn);
                                        if (hub != null) {
                                            final Configuration oldConfig = hub.getThing().getConfiguration();
                                            Configuration newConfig = null;

                                            for (String k : properties.keySet()) {
                                                DataMapper defn = hub.wsGetDataMappingByDataName(k);
                                                if (defn != null && defn instanceof ConfigString) {
                                                    String vnew = properties.get(k);

                                                    if (vnew != null && !vnew.equals(oldConfig.get(k))) {
                                                        logger.debug("{}: change {} to \"{}\"", hub.getThing()
                                                                .getConfiguration().get("id"), k,
                                                                vnew);

                                                        if (newConfig == null)
                                                            newConfig = hub.wsEditConfiguration();
                                                        defn.apply(hub, newConfig, vnew);
                                                    }
                                                }
                                            }

                                            // only write a new configuration if there is new content
                                            if (newConfig != null) {
                                                hub.wsUpdateConfiguration(newConfig);
                                            }
                                            continue;
                                        }

                                        final ThingUID uid = new ThingUID("wundasmart", type, sn);
                                        final Map<String, Object> uioptions = new HashMap<String, Object>(2);
                                        properties.forEach((k, v) -> {
                                            uioptions.put(k, v);
                                        });
                                        uioptions.put("id", "0");

                                        DiscoveryResult result = DiscoveryResultBuilder.create(uid)
                                                .withProperties(uioptions).withLabel(name).build();
                                        thingDiscovered(result);
                                    }
                                }
                            } catch (SocketException ex) {
                                // the socket was most likely closed by stopBackgroundDiscovery()
                                break;
                            } catch (SocketTimeoutException ex) {
                                // no packets arrived. send the discovery query again
                                discoverWundaSmart();
                            } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
                                // a malformed announcement, or a serial or type a thing UID can't hold
                                logger.debug("Ignored announcement: {}", ex.getMessage());
                            }
                        }
                    }
                } catch (IOException ex) {
                    logger.warn("Received exception", ex);
                    listeningPort = 0;  // just in case that was the failure

                    // throttle retries
                    try {
                        sleep(5);
                    } catch (InterruptedException ex2) {
                        // stopped while sleeping: keep the interrupt so the loop ends
                        interrupt();
                    }
                }
            }
            logger.trace("thread exiting");

            // mark handle as terminated so it gets re-started
            synchronized (WundaSmartBridgeDiscoveryService.this) {
                discoveryThread = null;
            }
        }

        /** broadcast the discovery query on every active interface */
        public void discoverWundaSmart() throws IOException {
            final int port = listeningPort;
            // nothing to advertise while no receive socket is open
            if (port == 0)
                return;

            // build request locally so should be identical on each interface
            final String req = "#getdevices.cgi?port=" + port;

            // send from the first IPv4 address of each active non-loopback interface
            final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                final NetworkInterface networkInterface = interfaces.nextElement();
                logger.trace("nic: {}", networkInterface);

                DatagramSocket socket = null;

                try {
                    // skip this NIC if its down or loopback
                    if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                        Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            final InetAddress addr = addrs.nextElement();
                            if (addr instanceof Inet4Address) {
                                logger.trace("sending {} from {}", req, addr);

                                // socket is only used for sending (so that it survives receive() interrupts)
                                socket = new DatagramSocket(0, addr);
                                socket.setReuseAddress(true);
                                socket.setBroadcast(true);

                                // build and issue messages on this interface
                                final byte[] fields = req.getBytes();
                                final DatagramPacket packet = new DatagramPacket(fields, fields.length,
                                        InetAddress.getByName(discoveryAddress), discoveryPort);
                                socket.send(packet);
                                socket.close();

                                // send one discovery packet only one per interface
                                // (note does not prevent multiple interfaces being on same subnet)
                                break;
                            } else {
                                logger.trace("skipping {}", addr);
                            }
                        }
                    }
                } catch (IOException ex) {
                    logger.warn("Received exception", ex);

                    // even if this one didnt work keep trying the others.
                    if (socket != null)
                        socket.close();
                }
            }
        }
    }

    /** slf4j logger */
    private final Logger logger = LoggerFactory.getLogger(WundaSmartBridgeDiscoveryService.class);

    /** background receiver thread */
    private @Nullable DiscoveryThread discoveryThread = null;

    /** discovery timer to ensure scans end */
    private @Nullable ScheduledFuture<?> discoveryJob = null;

    /** UDP receive socket. */
    private volatile @Nullable DatagramSocket rxSocket = null;

    /**
     * Ctor.
     */
    @Activate
    public WundaSmartBridgeDiscoveryService(Map<String, Object> config) {
        // 10 second scan timeout, background discovery enabled
        super(WundaSmartBindingConstants.DISCOVERABLE_BRIDGE_THING_TYPES_UIDS, 10, true);
        discoveryAddress = config.getOrDefault("address", "255.255.255.255").toString();
        discoveryPort = config.get("port") instanceof Number port ? port.intValue() : DiscoveryThread.DISCOVERY_PORT;
        logger.trace("activate");
    }

    @Override
    public Set<ThingTypeUID> getSupportedThingTypes() {
        return WundaSmartBindingConstants.DISCOVERABLE_BRIDGE_THING_TYPES_UIDS;
    }

    /** interface hook.  */
    @Override
    public void startScan() {
        logger.debug("Start discovery scan for WundaSmart controllers");
        synchronized (this) {
            DiscoveryThread cur = discoveryThread;
            if (cur == null) {
                discoveryThread = cur = new DiscoveryThread();
                cur.start();

                // stop the scan after SCAN_TIME_IN_SECONDS
                discoveryJob = scheduler.schedule(() -> stopBackgroundDiscovery(), SCAN_TIME_IN_SECONDS,
                        TimeUnit.SECONDS);
            } else {
                // thread already running: just send the query again
                try {
                    cur.discoverWundaSmart();
                } catch (IOException ex) {
                    logger.warn("Received exception", ex);
                }
            }
        }
    }

    /** starts the receiver thread if it is not running */
    @Override
    protected void startBackgroundDiscovery() {
        logger.debug("Start background discovery for WundaSmart controllers");
        synchronized (this) {
            DiscoveryThread cur = discoveryThread;
            if (cur == null) {
                discoveryThread = cur = new DiscoveryThread();
                cur.start();
            }
        }
    }

    protected void stopBackgroundDiscovery() {
        // if called by our local discoveryJob timing out, it invokes here.
        logger.debug("Stop [background] discovery for WundaSmart controllers");
        final ScheduledFuture<?> timer;
        synchronized (this) {
            timer = this.discoveryJob;
            this.discoveryJob = null;
        }
        if (timer != null && !timer.isCancelled())
            timer.cancel(true);

        // attend to our own blocking reader-thread
        final DiscoveryThread thread;
        synchronized (this) {
            thread = this.discoveryThread;
            this.discoveryThread = null;
        }
        if (thread != null && !thread.isInterrupted()) {
            thread.interrupt();

            // port or receive may be blocked. this will kill only the
            // blocking socket so the thread can continue to join
            final DatagramSocket sock = this.rxSocket;
            if (sock != null)
                sock.close();

            // wait for the thread to finish
            try {
                logger.trace("waiting for thread to exit");
                thread.join();
                logger.trace("thread exited");
            } catch (InterruptedException ex2) {
                logger.trace("wait interrupted");
            }
        }
    }

}

/*
 * Drives StringDeviceBinding over TCP against a ServerSocket the test accepts on. Item configs are
 * checked and registered with a TcpDeviceProvider, and device lines become item updates. Commands
 * become lines the test reads, a broken write sets the item to UNDEF, and a closed connection is
 * opened again. The provider subclass keeps the last created device in a field so that tests can
 * wait on isInitialized. The event publisher turns each update into an "item Type state" string in
 * the updates queue, which next polls.
 */
package org.openhab.binding.stringdevice.internal;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openhab.binding.stringdevice.InitializationException;
import org.openhab.binding.stringdevice.StringDevice;
import org.openhab.core.items.Item;
import org.openhab.core.library.items.NumberItem;
import org.openhab.core.library.items.StringItem;
import org.openhab.core.library.types.DecimalType;
import org.openhab.core.library.types.StringType;
import org.openhab.model.item.binding.BindingConfigParseException;

import examples.StringDeviceExample.TcpDevice;
import examples.StringDeviceExample.TcpDeviceProvider;

/**
 * Drives StringDeviceBinding with the example's TCP device and provider, the test's server socket on
 * 127.0.0.1 being the device's end.
 */
class StringDeviceBindingTest {

	private final BlockingQueue<String> updates = new LinkedBlockingQueue<>();
	private final StringDeviceBinding binding = new StringDeviceBinding();
	private ServerSocket server;
	private String identity;
	/**
	 * Volatile because await lambdas read it on the test thread, while createDevice may set it on
	 * another thread.
	 */
	private volatile StringDevice device;
	private boolean refuseWrites;
	/**
	 * Set once the write-refusing stream is in place, so the test sends no command before the
	 * swap.
	 */
	private volatile boolean refusing;

	private final TcpDeviceProvider provider = new TcpDeviceProvider() {
		@Override
		public StringDevice createDevice(String id) {
			device = new TcpDevice(id) {
				@Override
				public synchronized void initialize() throws InitializationException {
					super.initialize();
					// The normal initialize runs first, then the output stream is replaced with
					// one that throws IOException on every write.
					if (refuseWrites) {
						outputStream = new OutputStream() {
							@Override
							public void write(int b) throws IOException {
								throw new IOException("Broken pipe");
							}
						};
						refusing = true;
					}
				}
			};
			return device;
		}
	};

	@BeforeEach
	void setUp() throws IOException {
		// Loopback address, a free port and a backlog of 1. The 10 s accept timeout makes a
		// connect that never comes fail instead of hang.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		// host:port is the device identity that starts each item config.
		identity = "127.0.0.1:" + server.getLocalPort();
		// Each update becomes a string such as "Temperature DecimalType 21.5", which the tests
		// compare whole.
		provider.setEventPublisher((item, state) -> updates.add(item + " " + state.getClass().getSimpleName() + " " + state));
	}

	@AfterEach
	void tearDown() throws IOException {
		binding.deactivate();
		server.close();
	}

	private void configure(Item item, String config) throws BindingConfigParseException {
		provider.validateItemType(item, config);
		provider.processBindingConfiguration("test.items", item, config);
	}

	/** Configures a Number and a String item on the device, starts the binding and returns the device's end. */
	private Socket start() throws Exception {
		// This Number pattern also takes signs and decimals, unlike the one in the config test;
		// the keys are temp and msg.
		configure(new NumberItem("Temperature"), identity + ";REGEXP((\\w+)=(-?\\d+\\.?\\d*));temp");
		configure(new StringItem("Display"), identity + ";REGEXP((\\w+):(.*));msg");
		binding.addBindingProvider(provider);
		binding.updated(null);
		// updated(null) makes the binding connect, and accept returns that device connection as
		// the test's end.
		Socket peer = server.accept();
		peer.setSoTimeout(5000);
		// Waiting for initialization ensures that the device is reading before the test writes
		// lines.
		await(() -> device.isInitialized());
		return peer;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	private String next() throws InterruptedException {
		String update = updates.poll(5, SECONDS);
		assertNotNull(update, "no update");
		return update;
	}

	@Test
	void numberAndStringConfigsTakenOtherTypesAndMalformedRefused() throws Exception {
		// Only the identity is shared between the two configs, so the provider records a single
		// device.
		configure(new NumberItem("Temperature"), identity + ";REGEXP((\\w+)=(\\d+));temp");
		configure(new StringItem("Display"), identity + ";REGEXP((\\w+):(.*));msg");
		assertEquals(identity, provider.getItemDevice("Temperature"));
		assertEquals(Set.of(identity), provider.getDevices());

		// An item that is neither a Number nor a String is refused, as are an unbalanced pattern
		// and an invalid regex. Only the two good items stay registered.
		Item light = () -> "Light";
		assertThrows(BindingConfigParseException.class, () -> configure(light, identity + ";REGEXP((\\w+)=(\\w+))"));
		assertThrows(BindingConfigParseException.class,
				() -> configure(new StringItem("Unbalanced"), identity + ";REGEXP((\\w+)=(\\d+)"));
		assertThrows(BindingConfigParseException.class, () -> configure(new StringItem("BadPattern"), identity + ";REGEXP([x)"));
		assertEquals(Set.of("Temperature", "Display"), provider.getAllItems());
	}

	@Test
	void matchingLinesUpdateTheirItemsOthersNone() throws Exception {
		Socket peer = start();
		// hum=40 fits the pattern but its key isn't temp, and light=on has no number, so only two
		// updates come. They are compared as a set.
		peer.getOutputStream().write("hum=40\nlight=on\ntemp=21.5\nmsg:hello there\n".getBytes());
		assertEquals(Set.of("Temperature DecimalType 21.5", "Display StringType hello there"), Set.of(next(), next()));
		// No third update may arrive within 300 ms.
		assertNull(updates.poll(300, MILLISECONDS));
	}

	@Test
	void commandsAreComposedAndWrittenToTheDevice() throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(start().getInputStream()));
		// The command value fills the template, so DecimalType 25 goes out as the line temp=25.
		binding.receiveCommand("Temperature", new DecimalType(25));
		assertEquals("temp=25", in.readLine());
		binding.receiveCommand("Display", new StringType("hi"));
		assertEquals("msg:hi", in.readLine());
	}

	@Test
	void failedWriteSetsTheItemUndefined() throws Exception {
		refuseWrites = true;
		start();
		// Without this wait, the command could go out before the stream is swapped.
		await(() -> refusing);
		binding.receiveCommand("Temperature", new DecimalType(25));
		// The failed write turns into an UNDEF update for the commanded item.
		assertEquals("Temperature UnDefType UNDEF", next());
	}

	@Test
	void deviceIsInitializedAgainAfterItCameBack() throws Exception {
		// Closing the test's end makes the device lose initialization. The reconnect then arrives
		// as a new connection, which the server accepts within its 10 s timeout.
		start().close();
		await(() -> !device.isInitialized());
		// the reconnect thread tries again every 3 seconds
		try (Socket again = server.accept()) {
			again.getOutputStream().write("temp=7\n".getBytes());
			assertEquals("Temperature DecimalType 7", next());
		}
	}
}

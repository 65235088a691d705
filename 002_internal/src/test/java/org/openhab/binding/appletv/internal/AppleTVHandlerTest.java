/*
 * Runs the device handlers against an atvscript executable linked from stubs into the folder under
 * OPENHAB_USERDATA, which keeps its device state in a JSON file beside that folder. Each test
 * starts a Host that loads the factory and things and prints status, state and property lines, and
 * awaitLine waits for them. The tests cover discovery and properties, a command's effect or
 * failure text, clearing that text, pushed channel states, the Gson adapters' letter-case
 * handling, and the scanner restarting after its process ends.
 */
package org.openhab.binding.appletv.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openhab.binding.appletv.internal.model.FeatureInfo;
import org.openhab.binding.appletv.internal.model.PairingRequirement;
import org.openhab.binding.appletv.internal.model.Service;
import org.openhab.core.thing.ThingStatus;
import org.openhab.core.thing.ThingUID;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import standin.Host;

class AppleTVHandlerTest {

    private static final String FACTORY = "component " + AppleTVHandlerFactory.class.getName();
    /**
     * The identifier the scan finds; the "gone" thing in other tests uses one it does not find.
     */
    private static final String LIVING = "thing appletv:device:tv identifier=AA:BB:CC:00:00:01";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Host host;

    @BeforeEach
    void start() throws Exception {
        // OPENHAB_USERDATA is set by the build to target/userdata; the stand-in tool goes where PyATV looks
        Path bin = Path.of(System.getenv("OPENHAB_USERDATA"), "tmp", "appletv-binding", "bin");
        Files.createDirectories(bin);
        // Removed first because createSymbolicLink fails if the target path already exists.
        Files.deleteIfExists(bin.resolve("atvscript"));
        Files.createSymbolicLink(bin.resolve("atvscript"), Path.of("stubs/atvscript").toAbsolutePath());
        // Resolves to atvscript-state.json in appletv-binding, the file read later in the test;
        // deleting it gives each test the executable's starting state.
        Files.deleteIfExists(bin.resolveSibling("atvscript-state.json"));
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        host.close();
    }

    private void awaitLine(String line) throws InterruptedException {
        // Up to 200 polls of 50 ms, about 10 seconds, twice the ablesio test's wait.
        for (int i = 0; i < 200 && !output.toString(StandardCharsets.UTF_8).contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(output.toString(StandardCharsets.UTF_8).contains(line), () -> "no «" + line + "» in\n" + output);
    }

    @Test
    void deviceFound() throws Exception {
        host.load(FACTORY, LIVING, "thing appletv:device:gone identifier=AA:BB:CC:00:00:99");
        awaitLine("property appletv:device:tv model=AppleTV Gen4K");
        awaitLine("property appletv:device:tv osVersion=17.4");
        awaitLine("status appletv:device:tv ONLINE");
        // Matched as a prefix, so the rest of the offline text is not checked.
        awaitLine("status appletv:device:gone OFFLINE COMMUNICATION_ERROR Device AA:BB:CC:00:00:99 not found");
    }

    @Test
    void commandChangesTheDeviceOrReportsItsFailure() throws Exception {
        host.load(FACTORY, LIVING);
        awaitLine("status appletv:device:tv ONLINE");
        host.run("appletv:device:tv:command pause");
        // the commands run on the handlers' pool: the next one only once this one is through
        awaitLine("state appletv:device:tv:state paused");
        host.run("appletv:device:tv:command volume_up");
        // The failure appears as the description beside ONLINE, with the exception text from
        // atvscript.
        awaitLine("status appletv:device:tv ONLINE NONE Command 'volume_up' failed: unsupported command: volume_up");
        String state = Files.readString(
                Path.of(System.getenv("OPENHAB_USERDATA"), "tmp", "appletv-binding", "atvscript-state.json"));
        // The pause reached the state file that the executable keeps.
        assertTrue(state.contains("\"device_state\": \"paused\""), state);
    }

    @Test
    void aCommandsFailureShowsBesideOnlineOnlyUntilOneSucceeds() throws Exception {
        host.load(FACTORY, LIVING, "thing appletv:device:gone identifier=AA:BB:CC:00:00:99");
        awaitLine("status appletv:device:gone OFFLINE COMMUNICATION_ERROR");
        awaitLine("status appletv:device:tv ONLINE");
        host.run("appletv:device:gone:command play");
        host.run("appletv:device:tv:command volume_up");
        awaitLine("status appletv:device:tv ONLINE NONE Command 'volume_up' failed: unsupported command: volume_up");
        // Clears the output so the next match can only come from the pause that follows.
        output.reset();
        host.run("appletv:device:tv:command pause");
        // The trailing newline requires that no description follows NONE, proving the earlier
        // failure text was cleared.
        awaitLine("status appletv:device:tv ONLINE NONE\n");
        assertEquals(ThingStatus.OFFLINE, host.getThing(new ThingUID("appletv:device:gone")).getStatus());
    }

    @Test
    void pushedStateReachesTheChannels() throws Exception {
        host.load(FACTORY, LIVING);
        awaitLine("state appletv:device:tv:state playing");
        awaitLine("state appletv:device:tv:power ON");
        host.run("appletv:device:tv:command turn_off");
        awaitLine("state appletv:device:tv:state idle");
        awaitLine("state appletv:device:tv:title UNDEF");
        awaitLine("state appletv:device:tv:power OFF");
    }

    @Test
    void adaptersReadAnyLetterCase() {
        // Built without a thread pool, used here only for its Gson.
        Gson gson = new PyATV().getGson();
        assertEquals(PairingRequirement.NotNeeded,
                gson.fromJson("{\"pairing\":\"NOTneeded\"}", Service.class).getPairing());
        assertTrue(gson.fromJson("{\"state\":\"AVAILABLE\"}", FeatureInfo.class).isAvailable());
        // An explicit JSON null gives null, not an exception.
        assertNull(gson.fromJson("{\"pairing\":null}", Service.class).getPairing());
    }

    @Test
    void scannerRestartsAfterItsProcessEnds() throws Exception {
        List<JsonElement> updates = new CopyOnWriteArrayList<>();
        // Driven without a handler; updates::add records each pushed JSON element.
        PyATV.Scanner scanner = new PyATV.Scanner("test", updates::add, new String[] { "atvscript", "-i",
                "AA:BB:CC:00:00:01", "push_updates" });
        scanner.start();
        try {
            for (int i = 0; i < 100 && updates.isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertEquals(1, updates.size());
            // Ending the process by hand must lead the scanner to start a new one.
            scanner.process.destroy();
            for (int i = 0; i < 100 && updates.size() < 2; i++) {
                Thread.sleep(50);
            }
            // the new process reports the state again
            assertEquals(2, updates.size());
        } finally {
            // Stopped in finally so the restarted process does not outlive the test.
            scanner.stop();
        }
    }
}

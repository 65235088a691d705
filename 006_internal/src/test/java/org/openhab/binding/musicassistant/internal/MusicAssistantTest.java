/*
 * Runs the server bridge and the player handler through Host against a local MusicServer that has
 * two players and two playlists. Every test loads the bridge with a token and a callback address
 * on a free local port. Most tests also add the kitchen player and wait until both things are
 * ONLINE. A run first records the length of the output in mark, so awaitLine and since only see
 * the lines printed after that command. Some tests call the player handler directly to feed it
 * player and queue updates, or hand a service record to the discovery participant.
 */
package org.openhab.binding.musicassistant.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openhab.binding.mitsubishikumocloud.internal.KumoOptionsDescriptionProvider;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerQueueDto;
import org.openhab.binding.musicassistant.internal.discovery.MusicAssistantMDNSDiscoveryParticipant;
import org.openhab.binding.musicassistant.internal.handler.MusicAssistantPlayerHandler;
import org.openhab.core.config.discovery.DiscoveryResult;
import org.openhab.core.thing.ThingUID;

import standin.Host;
import standin.MusicServer;

/**
 * The jobs of part 006, through its factory and handlers in standin.Host, against standin.MusicServer.
 */
class MusicAssistantTest {

    /**
     * The player thing below sits under this bridge, and its playerId kitchen matches one of the
     * players the server is given.
     */
    private static final String BRIDGE = "musicassistant:server:home";
    private static final String PLAYER = "musicassistant:player:home:kitchen";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private MusicServer server;
    private Host host;
    private int audioPort;
    /**
     * Offset into output where the text from the latest run begins; since() reads from here.
     */
    private int mark;

    @BeforeEach
    void start() throws Exception {
        // The server only accepts demo-token; the player list and playlist names are what
        // discovery, state and options lines are checked against.
        server = new MusicServer(0, "demo-token", List.of("kitchen", "living_room"), List.of("Chill Mix", "Road Trip"));
        server.start();
        // A socket is bound to port 0 to get a free port and is then closed, so the port is free
        // again for the HTTP service property below.
        try (ServerSocket socket = new ServerSocket(0)) {
            audioPort = socket.getLocalPort();
        }
        // Set before the host starts; the announcements test expects local files to be served from
        // this port.
        System.setProperty("org.osgi.service.http.port", String.valueOf(audioPort));
        host = new Host(new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        host.close();
        server.stop();
        System.clearProperty("org.osgi.service.http.port");
    }

    /**
     * The bridge's port comes from the running server, and its callbackUrl uses the audio port, so
     * the address it announces for local files points back to this test's host.
     */
    private void load(String token, String... more) throws Exception {
        host.load("component " + KumoOptionsDescriptionProvider.class.getName(),
                "component " + MusicAssistantHandlerFactory.class.getName(),
                "thing " + BRIDGE + " hostname=127.0.0.1 port=" + server.getPort() + " token=" + token
                        + " callbackUrl=http://127.0.0.1:" + audioPort);
        host.load(more);
    }

    /** Waits for the line among those printed since the last {@link #run}. */
    private void awaitLine(String line) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about 10 s), searching only the text printed since
        // mark.
        for (int i = 0; i < 200 && !since().contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue(since().contains(line), () -> "no «" + line + "» in\n" + since());
    }

    private String since() {
        return output.toString(StandardCharsets.UTF_8).substring(mark);
    }

    /**
     * mark is taken before the command is sent, so lines the command prints are never skipped,
     * while lines from earlier commands no longer count.
     */
    private void run(String command) {
        mark = output.toString(StandardCharsets.UTF_8).length();
        host.run(command);
    }

    private void online() throws Exception {
        load("demo-token", "thing " + PLAYER + " bridge=" + BRIDGE + " playerId=kitchen");
        awaitLine("status " + BRIDGE + " ONLINE");
        awaitLine("status " + PLAYER + " ONLINE");
    }

    @Test
    void serverConnection() throws Exception {
        online();
        awaitLine("state " + BRIDGE + ":version 2.5.0");
        awaitLine("state " + BRIDGE + ":status running");
        awaitLine("state " + BRIDGE + ":playerCount 2");
        // the server restarts on its port: the bridge goes offline and comes back by itself
        int port = server.getPort();
        // An empty run only moves the mark, so the OFFLINE and ONLINE lines waited for next must
        // be new ones.
        run("");
        server.stop();
        awaitLine("status " + BRIDGE + " OFFLINE COMMUNICATION_ERROR");
        // The restarted server uses the same port the bridge was configured with, now with a
        // single player.
        server = new MusicServer(port, "demo-token", List.of("kitchen"), List.of());
        server.start();
        awaitLine("status " + BRIDGE + " ONLINE");
    }

    @Test
    void wrongToken() throws Exception {
        load("wrong");
        awaitLine("status " + BRIDGE + " OFFLINE CONFIGURATION_ERROR The server refused the token.");
    }

    @Test
    void apiPassthrough() throws Exception {
        online();
        // The request is passed through as given, and the reply text, which keeps the message_id
        // m1, becomes the apiResponse state.
        run(BRIDGE + ":apiRequest {\"command\":\"players/all\",\"message_id\":\"m1\"}");
        awaitLine("state " + BRIDGE + ":apiResponse {\"message_id\":\"m1\",\"result\":[{\"player_id\":\"kitchen\"");
        // A request without a message_id still gets its error reply printed, with the server's
        // error code and details.
        run(BRIDGE + ":apiRequest {\"command\":\"no/such\"}");
        awaitLine("\"error_code\":1,\"details\":\"Invalid command: no/such\"}");
        // Text that is not JSON gets an apiResponse with error code -1 instead of a server reply.
        run(BRIDGE + ":apiRequest not json");
        awaitLine("state " + BRIDGE + ":apiResponse {\"error_code\":-1,\"details\":\"Invalid JSON");
    }

    @Test
    void playerDiscovery() throws Exception {
        online();
        // living_room is the server's second player and has no thing yet, so it shows up as a
        // discovery result.
        run("scan");
        awaitLine("discovered musicassistant:player:home:living_room Living Room {");
        awaitLine("playerId=living_room");
        run("approve musicassistant:player:home:living_room");
        awaitLine("status musicassistant:player:home:living_room ONLINE");
    }

    @Test
    void playerControl() throws Exception {
        online();
        // Each pair is a command sent to the player and the state line it must lead to: 45% is
        // shown as 45, a seek of 2 min as 120.0 s, and a playlist can be chosen by its library URI
        // or by the name chill.
        String[][] steps = { { "power ON", "power ON" }, { "volume 45%", "volume 45" }, { "mute ON", "mute ON" },
                { "control PLAY", "state playing" }, { "control NEXT", "currentTitle Chill Mix 2" },
                { "control PREVIOUS", "currentTitle Chill Mix 1" }, { "control PAUSE", "state paused" },
                { "seek 100", "elapsed 100.0 s" }, { "seek 2 min", "elapsed 120.0 s" }, { "stop ON", "state idle" },
                { "playlist library://playlist/2", "currentTitle Road Trip 1" },
                { "playlist chill", "currentTitle Chill Mix 1" }, { "shuffle ON", "shuffle ON" },
                { "repeat all", "repeat all" } };
        // Each step waits for its own state before the next command, and run moves the mark each
        // time, so an earlier step's line cannot satisfy a later one.
        for (String[] step : steps) {
            run(PLAYER + ":" + step[0]);
            awaitLine("state " + PLAYER + ":" + step[1]);
        }
    }

    @Test
    void playerState() throws Exception {
        online();
        awaitLine("state " + PLAYER + ":currentArtist Artist 1");
        awaitLine("state " + PLAYER + ":currentAlbum Chill Mix");
        // The image address the test expects is served from the music server's own port.
        awaitLine("state " + PLAYER + ":currentImage http://127.0.0.1:" + server.getPort() + "/imageproxy/1-1.png");
        awaitLine("state " + PLAYER + ":duration 150 s");
        awaitLine("state " + PLAYER + ":albumArt raw type (image/png)");
        // while playing, elapsed moves on each second
        run(PLAYER + ":control PLAY");
        // Prefixes, because only the whole seconds of the ticking elapsed time are fixed.
        awaitLine("state " + PLAYER + ":elapsed 1.");
        awaitLine("state " + PLAYER + ":elapsed 2.");
        awaitLine("state " + PLAYER + ":nextTrackTitle Chill Mix 2");
        run(PLAYER + ":control NEXT");
        awaitLine("state " + PLAYER + ":previousTrackTitle Chill Mix 1");
        awaitLine("state " + PLAYER + ":nextTrackArtist Artist 3");
        run("describe " + PLAYER + ":playlist");
        // The playlist options list each playlist's library URI with its name in brackets.
        awaitLine("options=[library://playlist/1(Chill Mix), library://playlist/2(Road Trip)]");
    }

    @Test
    void announcements(@TempDir Path dir) throws Exception {
        online();
        String url = "http://127.0.0.1:" + server.getPort() + "/imageproxy/1-2.png";
        // A URL is sent as an announcement as it is; a local file path must first be served from
        // the audio port.
        run("play " + PLAYER + " " + url);
        Path file = Files.write(dir.resolve("chime.mp3"), new byte[1234]);
        run("play " + PLAYER + " " + file);
        // Waits up to 5 s for both announcements to reach the server.
        for (int i = 0; i < 100 && server.announcements("kitchen").size() < 2; i++) {
            Thread.sleep(50);
        }
        List<String> played = server.announcements("kitchen");
        assertTrue(played.get(0).startsWith(url + " "), played.get(0));
        assertTrue(played.get(1).startsWith("http://127.0.0.1:" + audioPort + "/audio/"), played.get(1));
        // Each announcement entry is a URL followed by a size; the file written above is 1234
        // bytes long.
        assertTrue(played.get(1).endsWith(" 1234"), played.get(1));
    }

    @Test
    void serverDiscovery() throws Exception {
        // the stand-in's service record as registered, handed to the participant as the host's mDNS scan does
        DiscoveryResult result = new MusicAssistantMDNSDiscoveryParticipant()
                .createResult(server.advertise("musicserver-test"));
        assertNotNull(result);
        assertEquals(new ThingUID("musicassistant:server:musicserver-test"), result.getThingUID());
        // The result's port property is compared with the server's port as a number; the hostname
        // is only checked to be there.
        assertEquals(server.getPort(), result.getProperties().get("port"));
        assertNotNull(result.getProperties().get("hostname"));
    }

    @Test
    void playerClampsVolumeAndSeek() throws Exception {
        online();
        // the current track is 150 s long
        run(PLAYER + ":seek 400");
        awaitLine("state " + PLAYER + ":elapsed 150.0 s");
        // the handler clamps before it sends: 400 is never shown, not even before the server's answer
        assertFalse(since().contains(PLAYER + ":elapsed 400"), since());
        // A negative seek is expected to show as 0.0 s.
        run(PLAYER + ":seek -5");
        awaitLine("state " + PLAYER + ":elapsed 0.0 s");
        MusicAssistantPlayerHandler handler = (MusicAssistantPlayerHandler) host.getThing(new ThingUID(PLAYER))
                .getHandler();
        PlayerDto player = new PlayerDto();
        player.playerId = "kitchen";
        player.available = true;
        // A volume above 100 must be shown as 100 when it comes in a player update.
        player.volumeLevel = 120;
        // The empty run moves the mark, and the handler is then called directly on the test
        // thread, as the server's updates would call it.
        run("");
        handler.onPlayerUpdated(player);
        awaitLine("state " + PLAYER + ":volume 100");
    }

    @Test
    void pauseStopsElapsedTimeOfQueue() throws Exception {
        online();
        MusicAssistantPlayerHandler handler = (MusicAssistantPlayerHandler) host.getThing(new ThingUID(PLAYER))
                .getHandler();
        PlayerDto player = new PlayerDto();
        player.playerId = "kitchen";
        player.available = true;
        player.playbackState = "playing";
        PlayerQueueDto queue = new PlayerQueueDto();
        // The queue reports 10 s elapsed while the player is playing, so the ticking is expected
        // to reach 11 s.
        queue.elapsedTime = 10.0;
        run("");
        handler.onPlayerUpdated(player);
        handler.onQueueUpdated(queue);
        awaitLine("state " + PLAYER + ":elapsed 11.");
        // the player pauses and no queue update follows: the elapsed time stands still
        player.playbackState = "paused";
        handler.onPlayerUpdated(player);
        // The short wait lets any tick already under way print before the mark moves; the 2 s that
        // follow must then show no elapsed line at all.
        Thread.sleep(200);
        run("");
        Thread.sleep(2000);
        assertFalse(since().contains(PLAYER + ":elapsed"), since());
    }
}

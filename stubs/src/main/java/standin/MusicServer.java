/*
 * Stand-in for the music server (Music Assistant) that part 006 drives. WebSocket API at /ws: server info on connect,
 * auth with the token, players/all, music/playlists/library_items, music/search, and the player and queue commands,
 * applied to its players, which push player_updated, queue_updated and queue_time_updated events. The image of each
 * track is served over HTTP on the same port; main also advertises the server over mDNS as _mass._tcp.local.
 * Usage: MusicServer <port> <token> <player ids, comma-separated> <playlist names, comma-separated>
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Keeps a fixed set of players and generated playlists of three tracks each in one synchronized
 * object. It answers JSON commands from WebSocket connections and pushes player and queue events
 * to authenticated connections. A one-second ticker moves playback along by wall-clock time.
 * Unlike Music Assistant, no audio reaches any device: playback is only simulated from timestamps,
 * and elapsed time is computed rather than reported by a real player.
 */
public class MusicServer {

    static final String SERVICE_TYPE = "_mass._tcp.local.";
    private static final int SCHEMA_VERSION = 28;
    private static final int TRACKS_PER_PLAYLIST = 3;

    record Track(String uri, String title, String artist, String album, int duration, String key) {
    }

    record Playlist(String itemId, String name, String uri, List<Track> tracks) {
    }

    static class Player {
        final String id;
        final String name;
        boolean powered;
        String state = "idle";
        int volume = 30;
        boolean muted;
        List<Track> original = List.of();
        List<Track> queue = List.of();
        int index;
        double elapsed;
        double elapsedAt = now();
        boolean shuffle;
        String repeat = "off";
        final List<String> announcements = new ArrayList<>();

        Player(String id) {
            this.id = id;
            String[] words = id.split("_");
            for (int i = 0; i < words.length; i++) {
                words[i] = words[i].isEmpty() ? "" : Character.toUpperCase(words[i].charAt(0)) + words[i].substring(1);
            }
            this.name = String.join(" ", words);
        }

        Track current() {
            return queue.isEmpty() ? null : queue.get(index);
        }

        double elapsedNow() {
            return "playing".equals(state) ? elapsed + now() - elapsedAt : elapsed;
        }

        void setElapsed(double seconds) {
            elapsed = seconds;
            elapsedAt = now();
        }
    }

    private final Gson gson = new Gson();
    private final String token;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Playlist> playlists = new ArrayList<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor();
    private final Server server;
    private long ticks;
    private JmDNS jmdns;

    public MusicServer(int port, String token, List<String> playerIds, List<String> playlistNames) {
        this.token = token;
        for (String name : playlistNames) {
            int number = playlists.size() + 1;
            List<Track> tracks = new ArrayList<>();
            for (int t = 1; t <= TRACKS_PER_PLAYLIST; t++) {
                String key = number + "-" + t;
                tracks.add(new Track("library://track/" + key, name + " " + t, "Artist " + t, name, 120 + 30 * t,
                        key));
            }
            playlists.add(new Playlist(String.valueOf(number), name, "library://playlist/" + number, tracks));
        }
        for (String id : playerIds) {
            Player player = new Player(id);
            if (!playlists.isEmpty()) {
                player.original = player.queue = playlists.getFirst().tracks();
            }
            players.put(id, player);
        }
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.addConnector(connector);
        WebSocketHandler webSocket = new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((request, response) -> "/ws".equals(request.getRequestURI().getPath()) ? new Connection()
                        : null);
            }
        };
        webSocket.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request,
                    HttpServletResponse response) throws IOException {
                serveImage(target, baseRequest, response);
            }
        });
        server.setHandler(webSocket);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: MusicServer <port> <token> <player ids,...> [<playlist names,...>]");
            System.exit(2);
        }
        List<String> playlistNames = args.length > 3 ? Arrays.asList(args[3].split(",")) : List.of();
        MusicServer musicServer = new MusicServer(Integer.parseInt(args[0]), args[1],
                Arrays.asList(args[2].split(",")), playlistNames);
        musicServer.start();
        Runtime.getRuntime().addShutdownHook(new Thread(musicServer::stop));
        System.out.println("music server on port " + musicServer.getPort() + " with players " + args[2]);
        musicServer.advertise("musicserver-" + musicServer.getPort());
        musicServer.server.join();
    }

    public void start() throws Exception {
        server.start();
        ticker.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() {
        ticker.shutdownNow();
        try {
            if (jmdns != null) {
                jmdns.close();
            }
            server.stop();
        } catch (Exception e) {
            System.err.println("stop: " + e.getMessage());
        }
    }

    /** Advertises this server over mDNS; answers the service record as registered, with its address. */
    public ServiceInfo advertise(String name) throws IOException {
        jmdns = JmDNS.create(InetAddress.getLocalHost());
        ServiceInfo info = ServiceInfo.create(SERVICE_TYPE, name, getPort(), "server_id=standin-" + getPort());
        jmdns.registerService(info);
        System.out.println("advertised " + name + "." + SERVICE_TYPE + " on " + jmdns.getInetAddress().getHostAddress());
        return info;
    }

    private static double now() {
        return System.currentTimeMillis() / 1000.0;
    }

    // ---- the WebSocket API ----

    class Connection extends WebSocketAdapter {
        boolean authenticated;

        @Override
        public void onWebSocketConnect(Session session) {
            super.onWebSocketConnect(session);
            connections.add(this);
            JsonObject info = new JsonObject();
            info.addProperty("server_id", "standin-" + getPort());
            // The version and schema numbers are fixed values. The minimum supported schema equals
            // the current one, so a client that checks the range sees a single accepted schema.
            info.addProperty("server_version", "2.5.0");
            info.addProperty("schema_version", SCHEMA_VERSION);
            info.addProperty("min_supported_schema_version", SCHEMA_VERSION);
            info.addProperty("base_url", "http://127.0.0.1:" + getPort());
            info.addProperty("status", "running");
            send(info);
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            connections.remove(this);
            super.onWebSocketClose(statusCode, reason);
        }

        @Override
        public void onWebSocketText(String text) {
            JsonObject message = JsonParser.parseString(text).getAsJsonObject();
            JsonElement id = message.get("message_id");
            String command = message.has("command") ? message.get("command").getAsString() : "";
            JsonObject args = message.has("args") && message.get("args").isJsonObject()
                    ? message.getAsJsonObject("args")
                    : new JsonObject();
            System.out.println("command " + command + " " + args);
            JsonObject reply = new JsonObject();
            reply.add("message_id", id);
            try {
                if (!authenticated && !"auth".equals(command)) {
                    throw new ApiError(20, "Authentication required");
                }
                // Music Assistant plays the announcement on the target player. This stub only
                // downloads the URL and records its length. The player's state, queue and elapsed
                // time are left untouched, and a failed download makes the whole command fail.
                if ("players/cmd/play_announcement".equals(command)) {
                    announce(args);
                }
                JsonElement result = execute(this, command, args);
                reply.add("result", result);
            } catch (ApiError e) {
                reply.addProperty("error_code", e.code);
                reply.addProperty("details", e.getMessage());
            } catch (RuntimeException e) {
                reply.addProperty("error_code", 2);
                reply.addProperty("details", "Invalid arguments: " + e);
            }
            send(reply);
        }

        synchronized void send(JsonObject message) {
            Session session = getSession();
            if (session != null && session.isOpen()) {
                try {
                    session.getRemote().sendString(gson.toJson(message));
                } catch (IOException e) {
                    System.err.println("send failed: " + e.getMessage());
                }
            }
        }
    }

    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String details) {
            super(details);
            this.code = code;
        }
    }

    private synchronized JsonElement execute(Connection connection, String command, JsonObject args)
            throws ApiError {
        switch (command) {
            case "auth" -> {
                if (!token.equals(string(args, "token"))) {
                    throw new ApiError(20, "Invalid token");
                }
                connection.authenticated = true;
                JsonObject user = new JsonObject();
                user.addProperty("username", "standin");
                return user;
            }
            case "players/all" -> {
                JsonArray all = new JsonArray();
                players.values().forEach(player -> all.add(playerJson(player)));
                return all;
            }
            case "music/playlists/library_items" -> {
                return playlistsJson(null, args.has("limit") ? args.get("limit").getAsInt() : Integer.MAX_VALUE);
            }
            // Music Assistant's search returns several media types, such as tracks, artists and
            // albums. This stub returns only a playlists list, filled by a case-insensitive
            // substring match on playlist names.
            case "music/search" -> {
                JsonObject result = new JsonObject();
                result.add("playlists", playlistsJson(string(args, "search_query").toLowerCase(Locale.ROOT),
                        args.has("limit") ? args.get("limit").getAsInt() : Integer.MAX_VALUE));
                return result;
            }
            default -> {
                if (!command.startsWith("players/cmd/") && !command.startsWith("player_queues/")) {
                    throw new ApiError(1, "Invalid command: " + command);
                }
            }
        }
        Player player = players.get(string(args, command.startsWith("player_queues/") ? "queue_id" : "player_id"));
        if (player == null) {
            throw new ApiError(2, "No such player or queue");
        }
        switch (command) {
            case "players/cmd/power" -> {
                player.powered = args.get("powered").getAsBoolean();
                if (!player.powered) {
                    stop(player);
                }
            }
            case "players/cmd/volume_set" -> player.volume = Math.clamp(args.get("volume_level").getAsInt(), 0, 100);
            case "players/cmd/volume_mute" -> player.muted = args.get("muted").getAsBoolean();
            case "players/cmd/play" -> play(player);
            case "players/cmd/pause" -> {
                if ("playing".equals(player.state)) {
                    player.setElapsed(player.elapsedNow());
                    player.state = "paused";
                }
            }
            case "players/cmd/stop" -> stop(player);
            case "players/cmd/next" -> skip(player, 1, false);
            case "players/cmd/previous" -> skip(player, -1, false);
            case "players/cmd/play_announcement" -> {
                // played by announce; the current media stays as it is
            }
            case "player_queues/seek" -> {
                Track track = player.current();
                if (track == null) {
                    throw new ApiError(2, "Nothing to seek in");
                }
                player.setElapsed(Math.clamp(args.get("position").getAsDouble(), 0, track.duration()));
            }
            case "player_queues/play_media" -> playMedia(player, string(args, "media"));
            case "player_queues/shuffle" -> shuffle(player, args.get("shuffle_enabled").getAsBoolean());
            case "player_queues/repeat" -> {
                String mode = string(args, "repeat_mode");
                if (!Set.of("off", "one", "all").contains(mode)) {
                    throw new ApiError(2, "Invalid repeat mode: " + mode);
                }
                player.repeat = mode;
            }
            default -> throw new ApiError(1, "Invalid command: " + command);
        }
        pushUpdates(player);
        return JsonNull.INSTANCE;
    }

    private static String string(JsonObject args, String key) {
        JsonElement value = args.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private void play(Player player) {
        if (player.current() != null && !"playing".equals(player.state)) {
            player.powered = true;
            player.elapsedAt = now();
            player.state = "playing";
        }
    }

    private void stop(Player player) {
        player.state = "idle";
        player.setElapsed(0);
    }

    /** Moves through the queue; at its end it starts over with repeat all, else it stops. */
    private void skip(Player player, int step, boolean trackEnded) {
        if (player.queue.isEmpty()) {
            return;
        }
        if (trackEnded && "one".equals(player.repeat)) {
            player.setElapsed(0);
            return;
        }
        int next = player.index + step;
        if (next >= player.queue.size()) {
            if (!"all".equals(player.repeat)) {
                player.index = player.queue.size() - 1;
                stop(player);
                return;
            }
            next = 0;
        }
        player.index = Math.max(0, next);
        player.setElapsed(0);
    }

    /** Replaces the queue with a playlist or a single track and plays it. */
    private void playMedia(Player player, String uri) throws ApiError {
        List<Track> tracks = null;
        for (Playlist playlist : playlists) {
            if (playlist.uri().equals(uri)) {
                tracks = playlist.tracks();
            }
            for (Track track : playlist.tracks()) {
                if (track.uri().equals(uri)) {
                    tracks = List.of(track);
                }
            }
        }
        if (tracks == null) {
            throw new ApiError(2, "Media not found: " + uri);
        }
        player.original = player.queue = tracks;
        player.index = 0;
        player.shuffle = false;
        stop(player);
        play(player);
    }

    /** Shuffle on plays the rest of the queue in a random order; off goes back to the original order. */
    private void shuffle(Player player, boolean enabled) {
        Track current = player.current();
        player.shuffle = enabled;
        if (current == null) {
            return;
        }
        if (enabled) {
            List<Track> rest = new ArrayList<>(player.original);
            rest.remove(current);
            Collections.shuffle(rest);
            rest.addFirst(current);
            player.queue = rest;
            player.index = 0;
        } else {
            player.queue = player.original;
            player.index = player.original.indexOf(current);
        }
    }

    /** Each second: a track that has played to its end moves the queue on; every 5 s the queues' times go out. */
    private synchronized void tick() {
        ticks++;
        for (Player player : players.values()) {
            Track track = player.current();
            if (!"playing".equals(player.state) || track == null) {
                continue;
            }
            if (player.elapsedNow() >= track.duration()) {
                skip(player, 1, true);
                pushUpdates(player);
            } else if (ticks % 5 == 0) {
                broadcast("queue_time_updated", player.id, new JsonPrimitive(Math.round(player.elapsedNow())));
            }
        }
    }

    private synchronized void pushUpdates(Player player) {
        broadcast("player_updated", player.id, playerJson(player));
        broadcast("queue_updated", player.id, queueJson(player));
    }

    private void broadcast(String event, String objectId, JsonElement data) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        message.addProperty("object_id", objectId);
        message.add("data", data);
        connections.stream().filter(connection -> connection.authenticated).forEach(c -> c.send(message));
    }

    private JsonObject playerJson(Player player) {
        JsonObject json = new JsonObject();
        json.addProperty("player_id", player.id);
        json.addProperty("name", player.name);
        json.addProperty("available", true);
        json.addProperty("enabled", true);
        json.addProperty("powered", player.powered);
        json.addProperty("playback_state", player.state);
        json.addProperty("volume_level", player.volume);
        json.addProperty("volume_muted", player.muted);
        json.addProperty("elapsed_time", player.elapsed);
        json.addProperty("elapsed_time_last_updated", player.elapsedAt);
        Track track = player.current();
        if (track != null) {
            JsonObject media = new JsonObject();
            media.addProperty("uri", track.uri());
            media.addProperty("title", track.title());
            media.addProperty("artist", track.artist());
            media.addProperty("album", track.album());
            media.addProperty("image_url", "/imageproxy/" + track.key() + ".png");
            media.addProperty("duration", track.duration());
            json.add("current_media", media);
        }
        json.addProperty("provider", "standin");
        json.addProperty("type", "player");
        JsonObject device = new JsonObject();
        device.addProperty("model", "Stand-in speaker");
        device.addProperty("manufacturer", "standin");
        json.add("device_info", device);
        return json;
    }

    private JsonObject queueJson(Player player) {
        JsonObject json = new JsonObject();
        json.addProperty("queue_id", player.id);
        json.addProperty("shuffle_enabled", player.shuffle);
        json.addProperty("repeat_mode", player.repeat);
        json.addProperty("elapsed_time", player.elapsed);
        json.addProperty("elapsed_time_last_updated", player.elapsedAt);
        int next = player.index + 1 < player.queue.size() ? player.index + 1
                : "all".equals(player.repeat) && !player.queue.isEmpty() ? 0 : -1;
        if (next >= 0) {
            Track track = player.queue.get(next);
            JsonObject item = new JsonObject();
            JsonObject mediaItem = new JsonObject();
            mediaItem.addProperty("name", track.title());
            JsonArray artists = new JsonArray();
            JsonObject artist = new JsonObject();
            artist.addProperty("name", track.artist());
            artists.add(artist);
            mediaItem.add("artists", artists);
            JsonObject album = new JsonObject();
            album.addProperty("name", track.album());
            mediaItem.add("album", album);
            mediaItem.addProperty("duration", track.duration());
            item.add("media_item", mediaItem);
            json.add("next_item", item);
        }
        return json;
    }

    private JsonArray playlistsJson(String query, int limit) {
        JsonArray array = new JsonArray();
        for (Playlist playlist : playlists) {
            if (array.size() < limit && (query == null || playlist.name().toLowerCase(Locale.ROOT).contains(query))) {
                JsonObject json = new JsonObject();
                json.addProperty("item_id", playlist.itemId());
                json.addProperty("name", playlist.name());
                json.addProperty("uri", playlist.uri());
                array.add(json);
            }
        }
        return array;
    }

    /** The URLs (with their length) that a player has played as announcements. */
    public synchronized List<String> announcements(String playerId) {
        return List.copyOf(players.get(playerId).announcements);
    }

    /** Fetches the announcement's audio, as the player would, and keeps its URL and length with the player. */
    private void announce(JsonObject args) throws ApiError {
        String url = string(args, "url");
        try {
            HttpResponse<byte[]> response = httpClient.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() != 200) {
                throw new ApiError(2, "Announcement " + url + " answered " + response.statusCode());
            }
            System.out.println("announcement on " + string(args, "player_id") + ": " + response.body().length
                    + " bytes from " + url);
            synchronized (this) {
                Player player = players.get(string(args, "player_id"));
                if (player != null) {
                    player.announcements.add(url + " " + response.body().length);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new ApiError(2, "Announcement " + url + " not readable: " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ApiError(2, "Interrupted");
        }
    }

    // ---- the images, over plain HTTP ----

    private void serveImage(String target, Request baseRequest, HttpServletResponse response) throws IOException {
        baseRequest.setHandled(true);
        Track track = null;
        if (target.startsWith("/imageproxy/") && target.endsWith(".png")) {
            String key = target.substring("/imageproxy/".length(), target.length() - 4);
            track = playlists.stream().flatMap(p -> p.tracks().stream()).filter(t -> t.key().equals(key))
                    .findFirst().orElse(null);
        }
        if (track == null) {
            response.sendError(404);
            return;
        }
        // Music Assistant's image proxy serves the item's actual artwork. This stub draws a 64 by
        // 64 checkerboard whose hue comes from the track key's hash, and it serves only paths of
        // the form /imageproxy/<key>.png.
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(track.key().hashCode(), 360) / 360f, 0.6f, 0.9f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? rgb : 0xffffff);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        response.setContentType("image/png");
        response.getOutputStream().write(bytes.toByteArray());
    }
}

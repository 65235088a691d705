/*
 * Wraps the VELUX ACTIVE cloud HTTP API. Every call goes through request, which POSTs to a fixed
 * host with a bearer token and passes the raw reply to parseResponse for status, error and shape
 * checks. modules and homeStatus read the checked body into topology or status objects, while the
 * lock, unlock, position, key and stop commands each build a single-module payload for setState.
 * Each reply that parses and carries a positive server timestamp refreshes the shared serverTime
 * cache, which signingTime reads to give a clock aligned with the server. So signingTime only
 * answers after a recent successful request.
 */
package org.openhab.binding.veluxactive.internal;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.eclipse.jdt.annotation.Nullable;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.openhab.binding.veluxactive.internal.api.ModuleInfo;
import org.openhab.binding.veluxactive.internal.api.ModuleType;
import org.openhab.binding.veluxactive.internal.api.dto.ApiResponse;
import org.openhab.binding.veluxactive.internal.api.dto.Home;
import org.openhab.binding.veluxactive.internal.api.dto.HomeStatus;
import org.openhab.binding.veluxactive.internal.api.dto.Module;
import org.openhab.binding.veluxactive.internal.api.dto.ModuleError;
import org.openhab.binding.veluxactive.internal.api.dto.Room;
import org.openhab.binding.veluxactive.internal.api.dto.Topology;
import org.openhab.binding.veluxactive.internal.exception.ApiException;
import org.openhab.binding.veluxactive.internal.exception.ApiUnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NonNullByDefault
public class VeluxActiveApi {
    /**
     * Fixed host for every request; request appends the endpoint path, so no other server is ever
     * contacted.
     */
    private static final String BASE_URL = "https://app.velux-active.com";

    /**
     * Server epoch seconds paired with the local System.nanoTime at receipt, so elapsed time can
     * be measured on a monotonic clock instead of wall time.
     */
    private record ServerTime(long seconds, long receivedNanos) {
    }

    private static final Gson GSON = new Gson();

    private final Logger logger = LoggerFactory.getLogger(VeluxActiveApi.class);
    private final HttpClient httpClient;
    /**
     * Volatile because request threads replace it while signing callers read it; each is read once
     * into a local so both fields come from the same snapshot.
     */
    private volatile @Nullable ServerTime serverTime;

    /**
     * Estimates the current server time as cached seconds plus whole seconds elapsed since
     * receipt. For example, with a cached 1000 received 90.7 s ago, it returns 1090, because
     * toSeconds truncates.
     */
    public long signingTime() throws ApiException {
        ServerTime serverTime = this.serverTime;
        // The cache is valid only with a positive timestamp no older than five minutes; after that
        // the estimate is refused rather than extrapolated.
        if (serverTime != null && serverTime.seconds() > 0L
                && System.nanoTime() - serverTime.receivedNanos() <= TimeUnit.MINUTES.toNanos(5L)) {
            return serverTime.seconds()
                    + TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - serverTime.receivedNanos());
        }
        // Also thrown before any request has returned a server timestamp.
        throw new ApiException("Server time is unavailable for signing.");
    }

    public VeluxActiveApi(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Posts an empty form to the homes endpoint and flattens every usable module of every home
     * into ModuleInfo entries.
     */
    public List<ModuleInfo> modules(String bearerToken) throws ApiException, InterruptedException {
        ApiResponse response = request(bearerToken, "/api/homesdata", "", false);
        JsonObject responseBody = requireBody(response);
        try {
            Topology topology = GSON.fromJson(responseBody, Topology.class);
            // A missing homes list is a hard error, unlike bad entries inside it, which are
            // skipped below.
            List<@Nullable Home> homes = topology == null ? null : topology.homes;
            if (homes == null) {
                throw new ApiException("Home topology is missing.");
            }
            List<ModuleInfo> modules = new ArrayList<>();
            for (Home home : homes) {
                String homeId = home == null ? null : home.id;
                List<@Nullable Module> homeModules = home == null ? null : home.modules;
                // Homes without an id or a module list are skipped silently, so one broken home
                // does not hide the others.
                if (home == null || homeId == null || homeId.isBlank() || homeModules == null) {
                    continue;
                }
                for (Module module : homeModules) {
                    String moduleId = module == null ? null : module.id;
                    ModuleType type = module == null ? null : module.type;
                    // Modules need both a type and a non-blank id; the type is needed for the
                    // default name below.
                    if (module == null || type == null || moduleId == null || moduleId.isBlank()) {
                        continue;
                    }
                    String moduleName = module.name;
                    Room room = findRoom(home, module);
                    String gatewayId = findGateway(home, module);
                    String roomId = module.roomId;
                    // The module's own room id wins; the resolved room's id fills in only when the
                    // module has none.
                    if ((roomId == null || roomId.isBlank()) && room != null) {
                        roomId = room.id;
                    }
                    // A blank or missing name becomes the type's default name, and a null room
                    // yields a null room name.
                    modules.add(new ModuleInfo(homeId, moduleId,
                            moduleName == null || moduleName.isBlank() ? type.defaultName() : moduleName, type, roomId,
                            room == null ? null : room.name, gatewayId));
                }
            }
            // Returns an unmodifiable copy, so callers cannot alter the list.
            return List.copyOf(modules);
        } catch (JsonParseException | IllegalStateException e) {
            throw new ApiException("Invalid home topology.");
        }
    }

    /**
     * Fetches the status of one home and checks that the reply really concerns that home.
     */
    public HomeStatus homeStatus(String bearerToken, String homeId) throws ApiException, InterruptedException {
        // The id is URL-encoded so characters such as & or = cannot break the form body.
        String form = "home_id=" + URLEncoder.encode(homeId, StandardCharsets.UTF_8);
        ApiResponse response = request(bearerToken, "/api/homestatus", form, false);
        JsonObject body = requireBody(response);
        try {
            HomeStatus status = GSON.fromJson(body, HomeStatus.class);
            Home home = status == null ? null : status.home;
            List<@Nullable ModuleError> errors = status == null ? null : status.errors;
            // Accepted when the home object matches the requested id, or when there is no home but
            // the errors list is non-empty. A reply with neither is rejected.
            if (status == null || (home == null ? errors == null || errors.isEmpty() : !homeId.equals(home.id))) {
                throw new ApiException("Home status is missing or belongs to another home.");
            }
            return status;
        } catch (JsonParseException | IllegalStateException e) {
            throw new ApiException("Invalid home status.", e);
        }
    }

    /**
     * Lock sends the away scenario for the given location id through setState.
     */
    public void lock(String bearerToken, String homeId, String locationId, String locationTimeZone)
            throws ApiException, InterruptedException {
        setState(bearerToken, homeId, locationTimeZone, Map.of("id", locationId, "scenario", "away"));
    }

    /**
     * Unsigned position command addressed to the module through its gateway.
     */
    public void setPosition(String bearerToken, String homeId, String moduleId, String gatewayId, int position,
            String locationTimeZone) throws ApiException, InterruptedException {
        // The range 0 to 100 is inclusive and is checked before any network call, so out-of-range
        // input fails with IllegalArgumentException and sends nothing.
        if (position < 0 || position > 100) {
            throw new IllegalArgumentException("Position must be between 0 and 100.");
        }
        setState(bearerToken, homeId, locationTimeZone,
                Map.of("id", moduleId, "bridge", gatewayId, "target_position", position));
    }

    /**
     * Asks the gateway for its key by setting retrieve_key on the gateway module.
     */
    public void retrieveKey(String bearerToken, String homeId, String gatewayId, String locationTimeZone)
            throws ApiException, InterruptedException {
        setState(bearerToken, homeId, locationTimeZone, Map.of("id", gatewayId, "retrieve_key", true));
    }

    /**
     * The crypto entries are copied first; id and scenario are put afterwards, so they override
     * any crypto entry with the same key.
     */
    public void unlock(String bearerToken, String homeId, String gatewayId, String locationTimeZone,
            Map<String, Object> crypto) throws ApiException, InterruptedException {
        Map<String, Object> module = new HashMap<>(crypto);
        module.put("id", gatewayId);
        module.put("scenario", "home");
        setState(bearerToken, homeId, locationTimeZone, module);
    }

    /**
     * Signed variant of setPosition: the crypto entries are merged into the module map, and id,
     * bridge and target_position overwrite any same-named keys.
     */
    public void setSignedPosition(String bearerToken, String homeId, String moduleId, String gatewayId, int position,
            String locationTimeZone, Map<String, Object> crypto) throws ApiException, InterruptedException {
        if (position < 0 || position > 100) {
            throw new IllegalArgumentException("Position must be between 0 and 100.");
        }
        Map<String, Object> module = new HashMap<>(crypto);
        module.put("id", moduleId);
        module.put("bridge", gatewayId);
        module.put("target_position", position);
        setState(bearerToken, homeId, locationTimeZone, module);
    }

    /**
     * Sends stop_movements with the value all to the gateway.
     */
    public void stopMovements(String bearerToken, String homeId, String gatewayId, String locationTimeZone)
            throws ApiException, InterruptedException {
        setState(bearerToken, homeId, locationTimeZone, Map.of("id", gatewayId, "stop_movements", "all"));
    }

    /**
     * Shared path for every command: one home holding exactly one module map.
     */
    private void setState(String bearerToken, String homeId, String locationTimeZone,
            Map<String, Object> module) throws ApiException, InterruptedException {
        // Resulting JSON shape:
        // {"app_type":"app_velux","app_version":...,"home":{"id":...,"timezone":...,"modules":[module]}}.
        String body = GSON.toJson(Map.of("app_type", "app_velux", "app_version", VeluxActiveBindingConstants.APP_VERSION,
                "home",
                Map.of("id", homeId, "timezone", locationTimeZone, "modules", List.of(module))));
        ApiResponse response = request(bearerToken, "/syncapi/v1/setstate", body, true);
        // parseResponse has already ensured the body is either null or a JSON object, so
        // getAsJsonObject cannot meet another type here.
        JsonElement errors = response.body == null ? null : response.body.getAsJsonObject().get("errors");
        // Any errors value other than null or an empty array counts as rejection. For example, []
        // passes, while [{...}] or a bare object throws.
        if (errors != null && !errors.isJsonNull() && (!errors.isJsonArray() || !errors.getAsJsonArray().isEmpty())) {
            throw new ApiException("The gateway rejected the command.");
        }
    }

    /**
     * Sends a POST with a bearer token, redirects disabled and a 10-second timeout; json selects a
     * JSON or a form content type.
     */
    private ApiResponse request(String bearerToken, String path, String body, boolean json)
            throws ApiException, InterruptedException {
        Request request = httpClient.newRequest(BASE_URL + path).method(HttpMethod.POST)
                .header(HttpHeader.AUTHORIZATION, "Bearer " + bearerToken).followRedirects(false)
                .timeout(10, TimeUnit.SECONDS)
                .content(new StringContentProvider(json ? "application/json" : "application/x-www-form-urlencoded", body,
                        StandardCharsets.UTF_8));
        ContentResponse response;
        try {
            // Bodies are logged only at trace level, and the check avoids building the URI string
            // otherwise.
            if (logger.isTraceEnabled()) {
                logger.trace("POST request for {}: {}", request.getURI(), body);
            }
            // ExecutionException and TimeoutException become ApiException, but
            // InterruptedException passes through to the caller.
            response = request.send();
        } catch (ExecutionException | TimeoutException e) {
            throw new ApiException("Could not communicate with VELUX ACTIVE.");
        }
        String content = response.getContentAsString();
        if (logger.isTraceEnabled()) {
            logger.trace("POST response for {}: HTTP {}: {}", request.getURI(), response.getStatus(), content);
        }
        // parseResponse throws on any failure, so the server time below is refreshed only by
        // accepted replies.
        ApiResponse parsedResponse = parseResponse(response.getStatus(), content);
        Long serverEpoch = parsedResponse.timeServer;
        // Missing or non-positive timestamps leave the earlier cache in place; signingTime's
        // five-minute limit still applies to it.
        if (serverEpoch != null && serverEpoch > 0L) {
            serverTime = new ServerTime(serverEpoch, System.nanoTime());
        }
        return parsedResponse;
    }

    /**
     * Static and independent of instance state, so it maps a status code and raw text to an
     * ApiResponse or a specific exception.
     */
    static ApiResponse parseResponse(int status, String content) throws ApiException {
        if (status != 200) {
            // HTTP 401 maps to ApiUnauthorizedException so callers can tell an auth failure from
            // other HTTP errors.
            if (status == 401) {
                throw new ApiUnauthorizedException("VELUX ACTIVE rejected the authentication token.");
            }
            throw new ApiException("VELUX ACTIVE returned HTTP " + status + ".");
        }
        try {
            ApiResponse response = GSON.fromJson(content, ApiResponse.class);
            if (response == null) {
                throw new ApiException("VELUX ACTIVE returned an empty response.");
            }
            JsonElement error = response.error;
            if (error != null && !error.isJsonNull()) {
                JsonElement errorCode = error.isJsonObject() ? error.getAsJsonObject().get("code") : null;
                // An error object whose code is the string or number 2 is also treated as an auth
                // failure; getAsString makes "2" and 2 compare equal.
                if (errorCode != null && errorCode.isJsonPrimitive() && "2".equals(errorCode.getAsString())) {
                    throw new ApiUnauthorizedException("VELUX ACTIVE rejected the authentication token.");
                }
                throw new ApiException("VELUX ACTIVE returned an API error.");
            }
            // Even without an error, the status must be exactly "ok".
            if (!"ok".equals(response.status)) {
                throw new ApiException("VELUX ACTIVE did not confirm the request.");
            }
            JsonElement body = response.body;
            if (body != null) {
                // A JSON null body is stored as a Java null, so later checks only need to test for
                // null.
                if (body.isJsonNull()) {
                    response.body = null;
                } else if (!body.isJsonObject()) {
                    throw new ApiException("VELUX ACTIVE returned an invalid response body.");
                }
            }
            return response;
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            throw new ApiException("VELUX ACTIVE returned invalid JSON.");
        }
    }

    /**
     * For endpoints that must return data, a missing body becomes an ApiException; parseResponse
     * guarantees that any present body is an object.
     */
    private static JsonObject requireBody(ApiResponse response) throws ApiException {
        JsonElement body = response.body;
        if (body == null) {
            throw new ApiException("VELUX ACTIVE returned no response body.");
        }
        return body.getAsJsonObject();
    }

    // Falls back to the gateway bridging the module; more than one match is treated as unknown.
    private static @Nullable String findGateway(Home home, Module module) {
        // An explicit, non-blank bridge id on the module is used without scanning the other
        // modules.
        String gatewayId = module.bridge;
        if (gatewayId != null && !gatewayId.isBlank()) {
            return gatewayId;
        }
        List<@Nullable Module> homeModules = home.modules;
        String resolvedGatewayId = null;
        if (homeModules != null) {
            for (Module candidate : homeModules) {
                // Only modules of type GATEWAY are considered as candidates.
                if (candidate == null || candidate.type != ModuleType.GATEWAY) {
                    continue;
                }
                List<String> bridgedModules = candidate.modulesBridged;
                String candidateGatewayId = candidate.id;
                if (candidateGatewayId != null && !candidateGatewayId.isBlank() && bridgedModules != null
                        && bridgedModules.contains(module.id)) {
                    // A second matching gateway makes the result ambiguous, so null is returned at
                    // once.
                    if (resolvedGatewayId != null) {
                        return null;
                    }
                    resolvedGatewayId = candidateGatewayId;
                }
            }
        }
        return resolvedGatewayId;
    }

    /**
     * Finds the module's room by explicit room id, or failing that by the rooms' module lists, and
     * returns null when none or several match.
     */
    private static @Nullable Room findRoom(Home home, Module module) {
        List<@Nullable Room> rooms = home.rooms;
        if (rooms == null) {
            return null;
        }
        String roomId = module.roomId;
        Room resolvedRoom = null;
        for (Room room : rooms) {
            if (room == null) {
                continue;
            }
            // With a room id, the first room with that id is returned; an id matching no room
            // gives null.
            if (roomId != null && !roomId.isBlank()) {
                if (roomId.equals(room.id)) {
                    return room;
                }
            } else {
                // moduleIds is preferred, and modules is used only when moduleIds is absent.
                List<String> moduleIds = room.moduleIds == null ? room.modules : room.moduleIds;
                if (moduleIds != null && moduleIds.contains(module.id)) {
                    // Two rooms listing the same module make the room unknown, so null is
                    // returned.
                    if (resolvedRoom != null) {
                        return null;
                    }
                    resolvedRoom = room;
                }
            }
        }
        return resolvedRoom;
    }
}

package org.openhab.binding.wundasmart.internal.api;

import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * {@link ApiCommand} to execute commands on the devices.
 *
 */
@NonNullByDefault
public abstract class ApiCommand extends ApiRequest {

    /**
     * E.g. vId "1", tId "2", bit 3, set gives "bitchange.cgi?vid=1&tid=2&bit=3&set"; values are
     * inserted unencoded.
     */
    public static String bitchange(String vId, String tId, int bit, boolean setBit) {
        return "bitchange.cgi?vid=" + vId + "&tid=" + tId + "&bit=" + bit + (setBit ? "&set" : "&clear");
    }

    /**
     * Pairs are joined with '&' in map iteration order; an empty map yields "setregister.cgi?".
     */
    public static String setRegister(Map<String, String> registers) {
        return "setregister.cgi?" +
                registers.entrySet().stream()
                        .map(entry -> String.format("%s=%s", entry.getKey(), entry.getValue()))
                        .collect(Collectors.joining("&"));
    }

    /**
     * Set before the request is sent, as its reply may be handled before the constructor returns.
     */
    protected final String command;

    public ApiCommand(ApiSession apiSession, String command) {
        // The prefix stops before the id value, so a response for any device id matches.
        super(apiSession, "<cmd status=\"ok\"><device id=", "</device></cmd>");
        this.command = command;
        sendRequest(command);
    }
}

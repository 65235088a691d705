package org.openhab.binding.wundasmart.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * {@link ApiSyncValues} to get the sync count of device.
 *
 * parse response like below:
 * {
 * "sync_counter": 18446745873127281913
 * }
 *
 */
@NonNullByDefault
public abstract class ApiSyncValues extends ApiRequest {

    public ApiSyncValues(ApiSession apiSession) {
        // Empty prefix and suffix accept any body that is not an api error; the JSON answer
        // reaches parseResponse from its start unless a '<' appears after the first character.
        super(apiSession, "", "");
        sendRequest("syncvalues.cgi?v=2");
    }
}

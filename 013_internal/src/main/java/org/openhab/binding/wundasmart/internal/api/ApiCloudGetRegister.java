package org.openhab.binding.wundasmart.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * {@link ApiCloudGetRegister} to get register value(s) from a device via cloud.
 *
 */
@NonNullByDefault
public abstract class ApiCloudGetRegister extends ApiRequest {
    /**
     * Always goes via cloud, to the given cloudId rather than the session's own.
     */
    public ApiCloudGetRegister(ApiSession apiSession, String cloudId, String registers) {
        super(apiSession, "<cmd status=\"ok\"><device id=\"0\">", "</device></cmd>");
        sendRequestViaCloud(cloudId, "getregister.cgi?" + registers);
    }
}

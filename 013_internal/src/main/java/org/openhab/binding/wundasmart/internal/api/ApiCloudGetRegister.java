package org.openhab.binding.wundasmart.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * {@link ApiCloudGetRegister} to get register value(s) from a device via cloud.
 *
 */
@NonNullByDefault
public abstract class ApiCloudGetRegister extends ApiRequest {
    /**
     * Set before the request is sent, as a failure may be handled before the constructor returns.
     */
    protected final String cloudId;

    /**
     * Always goes via cloud, to the given cloudId rather than the session's own.
     */
    public ApiCloudGetRegister(ApiSession apiSession, String cloudId, String registers) {
        super(apiSession, "<cmd status=\"ok\"><device id=\"0\">", "</device></cmd>");
        this.cloudId = cloudId;
        sendRequestViaCloud(cloudId, "getregister.cgi?" + registers);
    }
}

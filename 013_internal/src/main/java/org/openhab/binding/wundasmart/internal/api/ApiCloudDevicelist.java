package org.openhab.binding.wundasmart.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * {@link ApiCloudDevicelist} to get the registerlist of device.
 *
 * parse response like below:
 * <api status="ok" result="1;.." errcode="0;..">
 * <dev uniqueid="..." type="..." name="..." address="0xacacacac" status="online"/>
 * </api>
 *
 */
@NonNullByDefault
public abstract class ApiCloudDevicelist extends ApiRequest {

    /**
     * Sends as soon as it is built; with no session cookies, handleFailure(401) runs before the
     * subclass constructor finishes.
     */
    public ApiCloudDevicelist(ApiSession apiSession) {
        super(apiSession, "<api status=\"ok\"", "</api>");
        sendCloudRequest("devicelist");
    }
}

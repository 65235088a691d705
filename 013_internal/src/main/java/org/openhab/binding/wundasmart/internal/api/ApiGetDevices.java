package org.openhab.binding.wundasmart.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;

/**
 * {@link ApiGetDevices} to get the list of devices.
 *
 * parse response like below:
 * <devices cnt="2">
 * <dev id="000095ca" name="..." type="160" psk1="..." model="BP" fw="468300"/>
 * <dev id="000095cc" name="..." type="162" psk1="..." model="BT6" fw="44300"/>
 * </devices>
 *
 */
@NonNullByDefault
public abstract class ApiGetDevices extends ApiRequest {

    public ApiGetDevices(ApiSession apiSession) {
        // onComplete skips past this prefix to the first '<', so parsing starts at the first dev
        // element.
        super(apiSession, "<devices cnt=\"", "</devices>");
        sendRequest("getdevices.cgi");
    }
}

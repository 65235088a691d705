/*
 * Callback contract for the receiver of server traffic. It covers decoded server info and events,
 * a successful connection, connection errors, failed authentication and the raw text of responses.
 */
package org.openhab.binding.musicassistant.internal.api;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.musicassistant.internal.api.dto.EventMessageDto;
import org.openhab.binding.musicassistant.internal.api.dto.ServerInfoMessageDto;

@NonNullByDefault
public interface MusicAssistantEventListener {
    void onServerInfoReceived(ServerInfoMessageDto serverInfo);

    void onEventReceived(EventMessageDto event);

    void onConnectionEstablished();

    void onConnectionError(Throwable t);

    void onAuthFailed(String message);

    void onRawResponseReceived(String rawMessage);
}

/*
 * Callback contract for per-player updates: player state, removal by id, queue state, queue
 * elapsed time and the full playlist list. Each argument except the id and time is a Gson-decoded
 * DTO.
 */
package org.openhab.binding.musicassistant.internal.api;

import java.util.List;

import org.eclipse.jdt.annotation.NonNullByDefault;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlayerQueueDto;
import org.openhab.binding.musicassistant.internal.api.dto.PlaylistDto;

@NonNullByDefault
public interface MusicAssistantPlayerListener {
    void onPlayerUpdated(PlayerDto playerDto);
    void onPlayerRemoved(String playerId);
    void onQueueUpdated(PlayerQueueDto queue);
    void onQueueTimeUpdated(double queueTime);
    void onPlaylistsUpdated(List<PlaylistDto> playlists);
}

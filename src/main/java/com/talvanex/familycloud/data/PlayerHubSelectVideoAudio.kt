/*
 * Switches the audio track of the video that is currently playing. Stream info for the chosen
 * track is fetched on the IO dispatcher. The player's media item is then replaced at the same
 * position and play state, and the entry is rewritten with the new ticket and track list. The
 * changingAudio flag blocks overlapping switches, and generation detects that playback moved on
 * during the fetch.
 */
package com.talvanex.familycloud.data

import com.talvanex.familycloud.core.ApiException
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.mediaUrl
import com.talvanex.familycloud.ui.str

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

internal suspend fun PlayerHub.selectVideoAudioBody(trackId: String) {
    val player = controller ?: return
    val api = activeApi ?: return
    val mediaItem = player.currentMediaItem ?: return
    val entry = entries[mediaItem.mediaId] ?: return
    // The request is ignored if a switch is already running, the item is not a video, or the track
    // is already selected.
    if (changingAudio || entry.kind != "video" || entry.selectedAudioTrack == trackId) return
    if (entry.audioTracks.none { it.id == trackId }) return
    val currentGeneration = generation
    changingAudio = true
    var replacementTicket = ""
    try {
        val prepared = withContext(Dispatchers.IO) {
            fetchVideoAudioInfo(api, entry, trackId)
        }
        replacementTicket = prepared.str("ticket")
        // Playback changed while fetching, so the result is dropped; replacementTicket is still
        // set, so finally releases it.
        if (generation != currentGeneration || player.currentMediaItem?.mediaId != mediaItem.mediaId) return
        val position = player.currentPosition.coerceAtLeast(0)
        val wasPlaying = player.playWhenReady
        val replacementItem = mediaItem.buildUpon()
            .setUri(mediaUrl(api, prepared.str("url")))
            .build()
        val nextEntry = entry.copy(
            ticket = replacementTicket,
            audioTracks = prepared.videoAudioTracks(),
            selectedAudioTrack = prepared.str("selectedAudioTrack")
        )
        entries[mediaItem.mediaId] = nextEntry
        player.setMediaItem(replacementItem, position)
        player.playWhenReady = wasPlaying
        player.prepare()
        current.value = snapshot(player)
        // The new ticket now belongs to nextEntry, so clearing it keeps finally from releasing a
        // ticket in use.
        replacementTicket = ""
        withContext(NonCancellable) {
            releaseOldTicket(api, entry)
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown rather than shown as an error; finally still runs its release.
        throw error
    } catch (error: Exception) {
        this.error.value = if (error is ApiException) error.message else context?.fc("video_audio_switch_error")
    } finally {
        changingAudio = false
        // A ticket that was obtained but never handed to the player is released here.
        if (replacementTicket.isNotBlank()) {
            withContext(NonCancellable) {
                releasePendingTicket(api, replacementTicket)
            }
        }
    }
}

/*
 * Replaces the player's queue with a list of item and sub-item JSON pairs, building a Media3
 * MediaItem and a Playing entry for each pair. For video it fetches one shared ticket and stream
 * URL through loadInfo while loadMarkers runs in parallel, and hands the marker job to
 * PlayerHub.awaitMarkers once playback has started. A generation counter lets a newer call
 * supersede this one: the stale call releases its ticket and returns false. Before the swap, the
 * outgoing item is saved and the old tickets are released under the previous api.
 */
package com.talvanex.familycloud.data

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import com.talvanex.familycloud.core.ApiException
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.ui.enc
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.mediaUrl
import com.talvanex.familycloud.ui.str
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal suspend fun PlayerHub.playQueueBody(
    queue: List<Pair<JsonElement, JsonElement>>,
    kind: String,
    api: FamilyCloudApi,
    resume: Double,
    startTrack: String?,
): Boolean {
        // Incrementing generation marks every earlier in-flight call as stale, and gen is checked
        // again after the slow ticket build.
        PlayerHub.generation++
        val gen = PlayerHub.generation
        // Declared outside try so that both catch blocks can release whatever ticket was obtained.
        var ticket = ""
        // The marker fetch starts BEFORE the costly ticket build.
        val firstId = queue.firstOrNull()?.first?.str("id")
        // Markers load only for video whose first entry has an id, and async lets the fetch
        // overlap loadInfo.
        val ctxJob = if (kind == "video" && firstId != null) {
            PlayerHub.scope.async(Dispatchers.IO) { loadMarkers(api, firstId) }
        } else null
        // Tells finally whether ctxJob was handed to awaitMarkers; if it was not, the job is
        // cancelled there.
        var launched = false
        try {
            // Timeout statt ewigem Hang.
            val controller = withTimeoutOrNull(10_000) { PlayerHub.awaitController() }
                ?: error("controller not connected")
            // An empty queue throws here, and the generic catch turns that into a playback error
            // and a false result.
            require(queue.isNotEmpty())
            val info: JsonElement = if (kind == "video") {
                withContext(Dispatchers.IO) { loadInfo(api, queue) }
            } else JsonNull
            ticket = info.str("ticket")
            if (gen != PlayerHub.generation) {  // während des Ticket-Baus überholt
                PlayerHub.releaseTicket(api, ticket)
                return false
            }

            // A null previous api means nothing was playing, so there is nothing to save or
            // release.
            val prevApi = PlayerHub.activeApi
            // save the outgoing playback and release the old tickets
            if (prevApi != null) {
                val prevItem = PlayerHub.snapshot(controller)
                if (prevItem != null) PlayerHub.save(prevApi, prevItem)
                PlayerHub.releaseTickets(prevApi)
            }
            PlayerHub.entries.clear()

            val items = queue.map { (data, sub) ->
                val trackId = data.str("id")
                val title = sub.str("title").ifBlank { data.str("title") }
                // A fresh random key per item keeps the same track queued twice as two separate
                // entries.
                val mediaId = UUID.randomUUID().toString()
                val cover = data.run { str("cover").ifBlank { str("poster") } }
                    .takeIf { it.isNotBlank() }
                val coverUrl = cover?.let { mediaUrl(api, it) }
                PlayerHub.entries[mediaId] = Playing(
                    key = mediaId, title = title, cover = coverUrl,
                    kind = kind, itemId = trackId,
                    trackId = sub.str("id"), ticket = ticket,
                    episode = data.str("type") == "Episode",
                    audioTracks = info.videoAudioTracks(),
                    selectedAudioTrack = info.str("selectedAudioTrack"),
                )
                // Every video item shares the one info URL and ticket, while audio builds a stream
                // path per track.
                val url = if (kind == "video") info.str("url")
                          else "/api/audio/$kind/items/${trackId.enc()}/tracks/${sub.str("id").enc()}/stream"
                MediaItem.Builder()
                    .setMediaId(mediaId)
                    .setUri(mediaUrl(api, url))
                    .setMediaMetadata(MediaMetadata.Builder()
                        .setTitle(title)
                        .setArtist(data.str("artist"))
                        .apply { coverUrl?.let { setArtworkUri(Uri.parse(it)) } }
                        .build())
                    .apply { if (kind == "video") setMimeType(MimeTypes.APPLICATION_M3U8) }
                    .build()
            }
            PlayerHub.activeApi = api
            // Start index: the title whose id is startTrack, else the first.
            val index = queue.indexOfFirst { (_, sub) ->
                sub.str("id") == startTrack
            }.coerceAtLeast(0)
            // Resume is converted to milliseconds, with negatives clamped to 0, so 12.5 becomes
            // 12500.
            controller.setMediaItems(items, index, (resume.coerceAtLeast(0.0) * 1000).toLong())
            controller.prepare()
            controller.play()
            PlayerHub.current.value = PlayerHub.snapshot(controller)  // at once, not only later
            PlayerHub.contextJob?.cancel()  // waits must not pile up
            PlayerHub.videoContext.value = JsonNull
            if (ctxJob != null) {
                launched = true
                PlayerHub.contextJob = PlayerHub.scope.launch { PlayerHub.awaitMarkers(ctxJob, gen) }
            }
            return true
        } catch (e: CancellationException) {
            PlayerHub.releaseTicket(api, ticket)
            throw e
        } catch (e: Exception) {
            PlayerHub.releaseTicket(api, ticket)
            // ApiException messages are shown as they are; other errors use the localized
            // playback_error text, or null when there is no context.
            PlayerHub.error.value = if (e is ApiException) e.message
                else PlayerHub.context?.let { fc(it, "playback_error") }
            return false
        } finally {
            // The marker fetch is cancelled if it was not handed on.
            if (!launched) ctxJob?.cancel()
        }
}

/*
 * PlayerHub is a process-wide hub that connects to FamPlaybackService through a MediaController
 * and keeps the app's view of the current playback. connect must run first. awaitController
 * suspends until it finishes. play turns an item into a queue of item and track pairs, and
 * playQueue and selectVideoAudio run their bodies on the main dispatcher. snapshot joins the
 * entries map with the live player position. stop bumps generation so that late awaitMarkers
 * results are dropped, then clears shared state and launches cleanup with the captured tickets and
 * api.
 */
package com.talvanex.familycloud.data

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.ui.fc
import com.talvanex.familycloud.ui.obj
import com.talvanex.familycloud.ui.rows
import com.talvanex.familycloud.ui.str
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

object PlayerHub {
    val current = MutableStateFlow<Playing?>(null)
    val videoContext = MutableStateFlow<JsonElement>(JsonNull)
    /**
     * Keyed by media id: snapshot looks entries up with the player's currentMediaItem mediaId.
     */
    val entries = ConcurrentHashMap<String, Playing>()

    var controller: MediaController? = null
        private set

    val error = MutableStateFlow<String?>(null)

    private var ready: CompletableDeferred<MediaController>? = null
    internal var contextJob: Job? = null
    /**
     * Incremented only by stop; awaitMarkers compares its token against this to discard results
     * from an earlier session.
     */
    internal var generation = 0
    internal var activeApi: FamilyCloudApi? = null
    internal var context: Context? = null

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal var changingAudio = false

    fun connect(context: Context) {
        // The controller is built with the main looper as its application looper, so calls from
        // other threads are reposted to the main thread before touching shared state.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Handler(Looper.getMainLooper()).post { connect(context) }
            return
        }
        this.context = context.applicationContext
        val appContext = context.applicationContext
        // Skips a duplicate connect while a controller exists or a build is pending. A deferred
        // that failed is no longer active, so a later call retries.
        if (controller != null || (ready?.isActive == true)) return
        val deferred = CompletableDeferred<MediaController>()
        ready = deferred
        val future = MediaController.Builder(
            appContext,
            SessionToken(appContext, ComponentName(appContext, FamPlaybackService::class.java))
        ).setApplicationLooper(Looper.getMainLooper()).buildAsync()
        // Runs on the main executor. On success it stores the controller, reports player errors
        // through error and wakes awaitController. On failure the waiters receive the exception.
        future.addListener({
            try {
                controller = future.get()
                controller!!.addListener(object : Player.Listener {
                    override fun onPlayerError(cause: PlaybackException) {
                        error.value = fc(appContext, "playback_error")
                    }
                })
                deferred.complete(controller!!)
            } catch (cause: Exception) {
                deferred.completeExceptionally(cause)
                error.value = fc(appContext, "playback_error")
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    /**
     * Returns null when nothing is loaded or the media id has no entry. Negative values such as an
     * unknown duration are clamped to zero.
     */
    fun snapshot(player: Player): Playing? {
        val id = player.currentMediaItem?.mediaId ?: return null
        return entries[id]?.copy(
            position = player.currentPosition.coerceAtLeast(0),
            duration = player.duration.coerceAtLeast(0),
            playing = player.isPlaying,
            ended = player.playbackState == Player.STATE_ENDED,
        )
    }

    suspend fun play(api: FamilyCloudApi, kind: String, item: JsonElement, track: JsonElement? = null, positionSeconds: Double = 0.0): Boolean {
        // A video becomes one pair with a null track. An album with three tracks becomes three
        // pairs sharing the album. With no tracks and no track argument, the queue is empty.
        val queue = if (kind == "video") {
            listOf(item to JsonNull)
        } else {
            val tracks = rows(item, "tracks").ifEmpty { listOfNotNull(track) }
            tracks.map { item to it }
        }
        val start = track?.let { str(it, "id") }
        return playQueue(api, kind, queue, start, positionSeconds)
    }

    suspend fun playQueue(api: FamilyCloudApi, kind: String, queue: List<Pair<JsonElement, JsonElement>>, startTrack: String? = null, resume: Double = 0.0): Boolean = withContext(Dispatchers.Main.immediate) {
        playQueueBody(queue, kind, api, resume, startTrack)
    }

    suspend fun selectVideoAudio(trackId: String) {
        withContext(Dispatchers.Main.immediate) {
            selectVideoAudioBody(trackId)
        }
    }

    /**
     * Devices reporting the leanback feature get the TV profile string.
     */
    internal fun videoProfile(): String {
        val isTv = context?.packageManager?.hasSystemFeature(android.content.pm.PackageManager.FEATURE_LEANBACK) == true
        return if (isTv) "source-tv" else "adaptive-tv"
    }

    suspend fun save(api: FamilyCloudApi, state: Playing) {
        // Playing.position is in milliseconds: 90000 gives 90.0 seconds, and the limit of 604800
        // seconds is seven days.
        val seconds = state.position / 1000.0
        // Positions outside zero to one week are not saved
        if (seconds > 604_800 || seconds < 0) return
        withContext(Dispatchers.IO) { saveBody(state, api, seconds) }
    }

    internal suspend fun releaseTicket(api: FamilyCloudApi, ticket: String) {
        if (ticket.isBlank()) return
        withContext(Dispatchers.IO) { releaseTicketBody(api, ticket) }
    }

    internal suspend fun releaseTickets(api: FamilyCloudApi) {
        // distinct releases a ticket shared by several entries only once, one call after another.
        entries.values.map { it.ticket }.distinct().forEach { releaseTicket(api, it) }
    }

    suspend fun nextVideo(): Boolean {
        val api = activeApi ?: return false
        val player = controller ?: return false
        val state = snapshot(player) ?: return false
        val context = videoContext.value
        // The context must describe the item now playing, unless its itemId is blank. Its next
        // entry must be an Episode.
        if (str(context, "itemId") != state.itemId && str(context, "itemId").isNotBlank()) return false
        val next = obj(context)["next"] ?: return false
        if (next == JsonNull || str(next, "type") != "Episode") return false
        val played = play(api, "video", next)
        if (played) {
            // The state is snapshotted before play replaces the item, so the finished episode is
            // what gets saved as ended.
            val saved = state.copy(ended = true)
            save(api, saved)
        }
        return played
    }

    fun stop() {
        // The snapshot, api and tickets are captured before the fields below are cleared, because
        // stopCleanup runs later in scope.
        val old = controller?.let { snapshot(it) }
        contextJob?.cancel()
        videoContext.value = JsonNull
        generation++
        val api = activeApi
        val tickets = entries.values.map { it.ticket }.distinct()
        controller?.stop()
        controller?.clearMediaItems()
        current.value = null
        entries.clear()
        activeApi = null
        if (api != null) scope.launch { stopCleanup(old, tickets, api) }
    }

    /**
     * Publishes the markers only if no stop happened since the token was taken. The finally
     * cancels the deferred even when this coroutine is cancelled.
     */
    internal suspend fun awaitMarkers(markers: Deferred<JsonElement>, token: Int) {
        try {
            val value = markers.await()
            if (token == generation) videoContext.value = value
        } finally {
            markers.cancel()
        }
    }

    internal suspend fun awaitController(): MediaController {
        controller?.let { return it }
        // Waits on a pending connect. If connect was never called, there is nothing to wait for
        // and an IOException is thrown.
        return ready?.await() ?: throw IOException()
    }
}

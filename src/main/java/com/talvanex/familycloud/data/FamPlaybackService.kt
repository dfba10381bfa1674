package com.talvanex.familycloud.data

import android.content.pm.PackageManager
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Background playback. MediaSessionService keeps audio going when the app leaves the
 * foreground and gives the system a media notification + lock-screen controls.
 */
class FamPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null
    /**
     * SupervisorJob keeps one failed save from cancelling the ticker loops; Main keeps every
     * player call on the thread the player was built on.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()
        // Media is fetched through api.http, so playback and API calls share one HTTP client.
        // The service can start before the server picker saves an address (the activity connects
        // at once), so the client follows the saved address rather than the one at creation.
        var built = TransferWorker.buildApi(this)
        val api = { TransferWorker.serverUrl(this)?.takeIf { it != built.baseUrl }?.let { built = TransferWorker.buildApi(this) }; built }
        val builder = ExoPlayer.Builder(this)

        // On TV devices: a fixed 50s buffer, and playback starts after 1s buffered
        // (2s after a rebuffer). Phones keep the default.
        val tv = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        if (tv) {
            builder.setLoadControl(
                DefaultLoadControl.Builder()
                    .setBufferDurationsMs(50_000, 50_000, 1_000, 2_000)
                    .build(),
            )
        }

        val player = builder
            .setSeekBackIncrementMs(10_000)
            .setSeekForwardIncrementMs(10_000)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(DataSource.Factory { OkHttpDataSource.Factory(api().http).createDataSource() }),
            )
            .build()

        // Play on the media stream with audio focus handling; audio-becoming-noisy
        // pauses when the audio output disconnects.
        player.setAudioAttributes(
            androidx.media3.common.AudioAttributes.Builder()
                .setUsage(androidx.media3.common.C.USAGE_MEDIA)
                .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            /* handleAudioFocus= */ true,
        )
        player.setHandleAudioBecomingNoisy(true)
        player.addListener(
            object : androidx.media3.common.Player.Listener {
                // Save the position whenever playback stops so it can be resumed later.
                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    // When snapshot yields null, nothing is saved.
                    if (!isPlaying) PlayerHub.snapshot(player)?.let { entry ->
                        scope.launch { PlayerHub.save(api(), entry) }
                    }
                }

                // The previous item played through and the player moved on to the next:
                // save the old item's final position with the flag set.
                override fun onPositionDiscontinuity(
                    oldPosition: androidx.media3.common.Player.PositionInfo,
                    newPosition: androidx.media3.common.Player.PositionInfo,
                    reason: Int,
                ) {
                    if (reason != androidx.media3.common.Player.DISCONTINUITY_REASON_AUTO_TRANSITION) return
                    val fromItem = oldPosition.mediaItem?.mediaId ?: return
                    // Only items with an entry in PlayerHub.entries are saved; other items are
                    // skipped.
                    val entry = PlayerHub.entries[fromItem] ?: return
                    // The player already points at the next item here, so snapshot would describe
                    // that one; the old item's position comes from oldPosition instead.
                    val next = entry.copy(position = oldPosition.positionMs, ended = true)
                    scope.launch { PlayerHub.save(api(), next) }
                }
            },
        )
        session = MediaSession.Builder(this, player).build()

        // UI position ticker: 1s for a moving scrubber.
        scope.launch {
            while (isActive) {
                PlayerHub.current.value = PlayerHub.snapshot(player)
                delay(1000)
            }
        }
        // Server write-through every 10s while something is loaded. A final write on
        // pause happens in the isPlaying listener; a crash can lose up to 10s.
        scope.launch {
            while (isActive) {
                // The delay comes first, so the first write lands 10s after start.
                delay(10_000)
                PlayerHub.snapshot(player)?.let { PlayerHub.save(api(), it) }
            }
        }
    }

    // Only our own app or trusted controllers may connect to the session.
    override fun onGetSession(info: MediaSession.ControllerInfo): MediaSession? {
        if (info.packageName == packageName || info.isTrusted) {
            return session
        }
        return null
    }

    override fun onDestroy() {
        // Stop the ticker loops before releasing the player.
        scope.cancel()
        session?.run {
            // Inside run, player is the session's player, the one built in onCreate; it is
            // released before the session.
            player.release()
            release()
        }
        session = null
        // Clears the position so observers stop showing a stale item once the service is gone.
        PlayerHub.current.value = null
        super.onDestroy()
    }
}

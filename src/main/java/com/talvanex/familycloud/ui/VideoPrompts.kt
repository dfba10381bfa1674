/*
 * Overlays video playback with a skip-intro button and a next-episode prompt, fed by the current
 * item and video context from PlayerHub. It reads both flows, stops unless a video is playing and
 * the context belongs to it, then derives intro segments, a countdown and visibility. State such
 * as cancelled, hideIntro and busy is keyed on the item id, so it resets when the item changes. On
 * TV it hands drawing to TvVideoPrompt and returns focus to the native player controls after each
 * action; elsewhere it draws its own Column of buttons.
 */
package com.talvanex.familycloud.ui

import android.view.KeyEvent
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.talvanex.familycloud.R
import com.talvanex.familycloud.TvActivity
import com.talvanex.familycloud.core.VideoSegment
import com.talvanex.familycloud.core.activeIntro
import com.talvanex.familycloud.core.nextEpisodeSeconds
import com.talvanex.familycloud.data.PlayerHub
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlin.math.abs

@Composable
fun VideoPrompts(tv: Boolean = false, showNext: Boolean = true) {
    val current by PlayerHub.current.collectAsState()
    val videoContext by PlayerHub.videoContext.collectAsState()
    val playing = current ?: return
    if (playing.kind != "video") return
    val context = LocalContext.current
    val activity = LocalActivity.current as? TvActivity
    val scope = rememberCoroutineScope()
    val contextItemId = str(videoContext, "itemId")
    // A blank context id is accepted, but a context naming another item belongs to different
    // playback, so its segments and next entry must not be shown.
    if (contextItemId.isNotBlank() && contextItemId != playing.itemId) return
    // next survives only when the context's next entry is non-null and typed Episode; any other
    // type suppresses the next-episode prompt.
    val next = obj(videoContext)["next"]?.takeIf { it != JsonNull && str(it, "type") == "Episode" }
    // Rebuilt only when videoContext changes; seconds become milliseconds, so a start of 12.5
    // becomes 12500.
    val segments = remember(videoContext) {
        rows(videoContext, "segments").map {
            VideoSegment(
                str(it, "type"),
                (num(it, "start") * 1000).toLong(),
                (num(it, "end") * 1000).toLong(),
            )
        }
    }
    val durationMs = (num(videoContext, "durationSeconds") * 1000).toLong()
    // Segments are trusted only if the context duration is within 3 s of the player's: 1500 s
    // gives 1,500,000 ms, against a player duration of 1,498,200 ms a gap of 1,800, so true. A
    // zero or negative context duration counts as current.
    val detailsCurrent = durationMs <= 0L || abs(durationMs - playing.duration) <= 3_000L
    val intro = if (playing.episode && detailsCurrent) {
        activeIntro(playing.duration, playing.position, segments)
    } else null
    // cancelled is saveable, so it survives activity recreation; hideIntro and busy reset when the
    // item changes but are not saved.
    val cancelled = rememberSaveable(playing.itemId) { mutableStateOf(false) }
    val hideIntro = remember(playing.itemId) { mutableStateOf(false) }
    val busy = remember(playing.itemId) { mutableStateOf(false) }
    val promptFocused = remember { mutableStateOf(false) }
    // Once playback has ended the countdown is computed even when the details look stale.
    val countdown = if (detailsCurrent || playing.ended) {
        nextEpisodeSeconds(playing.duration, playing.position, playing.ended, segments)
    } else null
    val nextReady = next != null && countdown != null
    val showSkip = intro != null && !hideIntro.value
    // A visible skip button takes precedence over the next prompt.
    val showNextPrompt = nextReady && !cancelled.value && !showSkip
    // Off TV, any next episode keeps the panel up so its button shows; on TV that case needs
    // nextReady as well.
    val visible = showSkip || showNextPrompt || (showNext && next != null && !(tv && !nextReady))
    val skipFocus = remember { FocusRequester() }

    // Shows the controller, then after a post moves focus to play/pause, unless the prompt view
    // has taken focus back in the meantime.
    fun nativeControls() {
        activity?.playbackPromptFocused = false
        val player = activity?.playbackView ?: return
        player.showController()
        player.post {
            if (activity.playbackPromptView?.hasFocus() == true) return@post
            player.findViewById<View>(androidx.media3.ui.R.id.exo_play_pause)?.requestFocus()
        }
    }

    fun advance() {
        // The busy guard stops a second tap or the auto-advance effect from starting another load.
        // On success busy stays true until the item id changes.
        if (busy.value) return
        busy.value = true
        scope.launch {
            val started = PlayerHub.nextVideo()
            // A failed start clears busy and cancels the prompt, so the ended-state effect does
            // not retry endlessly.
            if (!started) {
                busy.value = false
                cancelled.value = true
            }
        }
    }
    fun skipIntro() {
        // Checks the live controller: the item must still be this one, and the intro is recomputed
        // from the real current position before seeking to its end.
        val player = PlayerHub.controller ?: return
        if (player.currentMediaItem?.mediaId != playing.key) return
        val active = activeIntro(player.duration, player.currentPosition, segments) ?: return
        player.seekTo(active.endMs)
        hideIntro.value = true
        if (tv) nativeControls()
    }

    // Moves on to the next episode once the current item has finished playing.
    LaunchedEffect(playing.key, showNextPrompt, playing.ended) {
        // Advances only when the controller itself reports STATE_ENDED on this same item, not just
        // the collected state; the keys rerun this whenever the prompt, item or ended flag change.
        val controller = PlayerHub.controller
        if (showNextPrompt && playing.ended &&
            controller != null &&
            controller.currentMediaItem?.mediaId == playing.key &&
            controller.playbackState == Player.STATE_ENDED
        ) {
            advance()
        }
    }

    // Active only while the TV prompt holds focus: Back dismisses the skip button first, otherwise
    // cancels the next prompt, then returns focus to the player.
    BackHandler(enabled = tv && promptFocused.value) {
        if (showSkip) {
            hideIntro.value = true
        } else {
            cancelled.value = true
        }
        nativeControls()
    }

    // Reached after the effect and BackHandler are registered, so they run even while nothing is
    // drawn.
    if (!visible) return
    if (tv) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
            TvVideoPrompt(
                Modifier.padding(
                    horizontal = 32.dp,
                    vertical = if (showNext) 120.dp else 36.dp,
                ),
                next?.let { str(it, "title") } ?: "",
                if (busy.value) {
                    // While the next episode loads, this text replaces the countdown.
                    fc(context, "next_loading")
                } else {
                    context.getString(R.string.fa_next_countdown, countdown ?: 0)
                },
                showSkip,
                showNextPrompt,
                busy.value,
                ::skipIntro,
                ::advance,
                {
                    // Cancelling also returns focus to the player so the remote is not left on a
                    // vanished prompt.
                    cancelled.value = true
                    nativeControls()
                },
                ::nativeControls,
                { focused -> promptFocused.value = focused },
            )
        }
        return
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomEnd) {
        Column(
            Modifier
                .padding(
                    horizontal = 32.dp,
                    vertical = if (showNext) 120.dp else 36.dp,
                )
                .onFocusChanged {
                    promptFocused.value = it.hasFocus
                    if (tv && activity != null) activity.playbackPromptFocused = it.hasFocus
                }
                .onPreviewKeyEvent {
                    // D-pad up hands focus back to the player controls.
                    if (tv && it.nativeKeyEvent.keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        if (it.type == KeyEventType.KeyUp) nativeControls()
                        true
                    } else {
                        false
                    }
                }
                .focusGroup()
                .background(Color(0xEE111111), RoundedCornerShape(16.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (showNextPrompt) {
                // showNextPrompt implies nextReady, which requires next to be non-null.
                Text(str(next!!, "title"), color = Color.White)
                Text(
                    if (busy.value) {
                        fc("next_loading")
                    } else {
                        context.getString(R.string.fa_next_countdown, countdown ?: 0)
                    },
                    color = Color.White,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // During an intro the skip button replaces the next-episode buttons.
                if (showSkip) {
                    Button(onClick = ::skipIntro, modifier = Modifier.testTag("skip-intro")) {
                        Text(fc("skip_intro"))
                    }
                } else if (next != null) {
                    // Disabled while busy so the load starts only once.
                    Button(
                        onClick = ::advance,
                        modifier = Modifier.testTag("next-episode"),
                        enabled = !busy.value,
                    ) {
                        Text(fc("next_episode"))
                    }
                    if (showNextPrompt) {
                        // Cancel sets showNextPrompt false, which hides the countdown and stops
                        // the automatic advance.
                        TextButton(onClick = { cancelled.value = true }) {
                            Text(fc("cancel"))
                        }
                    }
                }
            }
        }
    }
}

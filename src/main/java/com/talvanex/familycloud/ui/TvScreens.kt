package com.talvanex.familycloud.ui

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import com.talvanex.familycloud.R
import com.talvanex.familycloud.TvActivity
import com.talvanex.familycloud.core.ApiException
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.data.TvUpdater
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/** The TV's colours: a dark room behind every screen, panels one step lighter, the accent for the primary action. */
val TvBackground = Color(0xFF0D1017)
val TvPanel = Color(0xFF1B2130)
val TvAccent = Color(0xFF3A6FD8)

/**
 * A button for the remote: OK presses it, and focus shows as a white fill. primary and
 * highlighted both draw the accent (the default action; the selected tab or season). The primary
 * action, or one marked autoFocus, takes focus when it first shows, so the remote always has a
 * place to start.
 */
@Composable
fun TvAction(
    text: String,
    primary: Boolean = false,
    highlighted: Boolean = false,
    semanticsTag: String? = null,
    autoFocus: Boolean = false,
    compact: Boolean = false,
    focusRequester: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val focused = remember { mutableStateOf(false) }
    val requester = focusRequester ?: remember { FocusRequester() }
    if (autoFocus || primary) LaunchedEffect(requester) { runCatching { requester.requestFocus() } }
    Text(
        text,
        color = if (focused.value) Color.Black else Color.White,
        fontSize = if (compact) 16.sp else 20.sp,
        modifier = modifier
            .then(if (semanticsTag != null) Modifier.testTag(semanticsTag) else Modifier)
            .focusRequester(requester)
            .onFocusChanged { focused.value = it.isFocused; if (it.isFocused) onFocused?.invoke() }
            .clip(RoundedCornerShape(12.dp))
            .background(if (focused.value) Color.White else if (primary || highlighted) TvAccent else TvPanel)
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 14.dp else 22.dp, vertical = if (compact) 8.dp else 12.dp),
    )
}

/** One line in the middle of the screen (loading, empty). */
@Composable
fun TvMessage(text: String) = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
    Text(text, color = Color.White, fontSize = 24.sp)
}

/**
 * Pairing: the server gives a code that a signed-in account confirms elsewhere; the TV polls
 * every two seconds until the server answers "approved" (and sets this TV's session cookie),
 * then onPaired runs the start check again. An expired code or a failure waits for a new code.
 */
@Composable
fun TvPair(api: FamilyCloudApi, onPaired: () -> Unit, focus: Boolean) {
    val context = LocalContext.current
    val round = remember { mutableIntStateOf(0) }
    val pair = remember { mutableStateOf<JsonElement?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val paired by rememberUpdatedState(onPaired)
    LaunchedEffect(round.intValue) {
        pair.value = null
        message.value = null
        try {
            val started = offMain { startTvPair(api) }
            pair.value = started
            while (true) {
                delay(2_000)
                val answer = offMain { pollTvPair(api, started) }
                when (str(answer, "status")) {
                    "approved" -> { paired(); return@LaunchedEffect }
                    "expired" -> { message.value = fc(context, "tv_connect_expired"); return@LaunchedEffect }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = if (e is ApiException) e.message else fc(context, "tv_status_error")
        }
    }
    Column(Modifier.fillMaxSize().padding(64.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(fc("tv_connect_title"), color = Color.White, fontSize = 34.sp)
        Text(fc("tv_connect_help"), color = Color.White, fontSize = 20.sp)
        Text("${fc("tv_connect_url")} ${api.baseUrl}", color = Color.White, fontSize = 20.sp)
        Text(fc("tv_connect_code"), color = Color.White, fontSize = 18.sp)
        Text(str(pair.value, "code"), Modifier.testTag("tv-pair-code"), color = Color.White, fontSize = 48.sp, fontFamily = FontFamily.Monospace)
        Text(message.value ?: fc("tv_connect_wait"), color = Color.White, fontSize = 18.sp)
        Text(fc("tv_connect_scope"), color = Color.White, fontSize = 16.sp)
        TvAction(fc("tv_new_code"), autoFocus = focus, semanticsTag = "tv-new-code", onClick = { round.intValue = round.intValue + 1 })
    }
}

/**
 * Settings: the TV's self-update (its phase, the release, progress and the one action that moves
 * it on) and, while the library is showing, the way to disconnect from the server. The updater
 * installs only while this screen is on show.
 */
@Composable
fun TvSettings(updater: TvUpdater, onClose: () -> Unit, onDisconnect: (() -> Unit)?) {
    val state by updater.state.collectAsState()
    val activity = LocalActivity.current
    DisposableEffect(updater) {
        updater.setScreenVisible(true)
        onDispose { updater.setScreenVisible(false) }
    }
    BackHandler(onBack = onClose)
    val busy = state.phase in setOf("downloading", "verifying")
    Column(Modifier.fillMaxSize().padding(64.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(fc("tv_settings"), color = Color.White, fontSize = 34.sp)
        Text(fc("tv_updates"), color = Color.White, fontSize = 24.sp)
        Text(fc("tv_update_settings_note"), color = Color.White, fontSize = 16.sp)
        if (state.phase != "error") Text(fc("tv_update_${state.phase}"), Modifier.testTag("tv-update-phase"), color = Color.White, fontSize = 20.sp)
        state.release?.let { release ->
            Text(release.versionName, color = Color.White, fontSize = 18.sp)
            if (release.notes.isNotBlank()) Text("${fc("tv_update_notes")}: ${release.notes}", color = Color.White, fontSize = 16.sp)
        }
        if (busy && state.done > 0) Text(
            fc("tv_update_bytes").format(android.text.format.Formatter.formatShortFileSize(activity, state.done), if (state.total >= 0) android.text.format.Formatter.formatShortFileSize(activity, state.total) else "…"),
            color = Color.White, fontSize = 16.sp,
        )
        state.error?.let { Text(fc(it), Modifier.testTag("tv-update-error"), color = Color(0xFFFFB4A8), fontSize = 18.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            if (busy) {
                TvAction(fc("tv_update_cancel"), primary = true, autoFocus = true, onClick = updater::cancel)
            } else {
                val label = when (state.phase) {
                    "available" -> "tv_update_now"
                    "ready", "confirm" -> "tv_update_install"
                    "permission" -> "tv_update_allow"
                    "error" -> "tv_update_retry"
                    else -> "tv_update_check"
                }
                TvAction(fc(label), primary = true, autoFocus = true, semanticsTag = "tv-update-primary", onClick = { activity?.let(updater::primary) })
            }
            onDisconnect?.let { TvAction(fc("tv_disconnect"), semanticsTag = "tv-disconnect", onClick = it) }
            TvAction(fc("tv_back"), onClick = onClose)
        }
    }
}

/**
 * The video on the TV: the hub's controller in a PlayerView whose controls show once it is on
 * screen, with the skip and next-episode prompts over it. Back stops playback (the hub saves the
 * position) and returns to the title.
 */
@Composable
fun TvPlayer(onClose: () -> Unit) {
    val state by PlayerHub.current.collectAsState()
    val activity = LocalActivity.current as? TvActivity
    val scope = rememberCoroutineScope()
    BackHandler { PlayerHub.stop(); onClose() }
    Box(Modifier.fillMaxSize().background(Color.Black).testTag("tv-player")) {
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    player = PlayerHub.controller
                    useController = true
                    setTag(R.id.fam_video_audio, VideoAudioControl(this, scope))
                    addOnAttachStateChangeListener(TvPlayerOnAttachListener(this, this))
                    activity?.playbackView = this
                }
            },
            Modifier.fillMaxSize(),
            onRelease = {
                (it.getTag(R.id.fam_video_audio) as? VideoAudioControl)?.release()
                it.player = null
                if (activity?.playbackView === it) activity.playbackView = null
            },
            update = {
                it.player = PlayerHub.controller
                (it.getTag(R.id.fam_video_audio) as? VideoAudioControl)?.update(state)
            },
        )
        VideoPrompts(tv = true)
    }
}

/*
 * Shows family cloud media and documents in Compose. FamPlayer and MiniPlayer are views over the
 * shared PlayerHub: they read its current Playing state and send play, pause and stop to its
 * controller. DirectPlayer instead owns a private ExoPlayer for one path, streams through the
 * API's OkHttp client and releases that player when it leaves composition. FamDocumentViewer picks
 * a viewer from the file name: media extensions go to DirectPlayer and image MIME types to
 * FilePhotoPreview. Anything else is downloaded to the cache dir, then shown as UTF-8 text or
 * rendered page by page through DocumentPreview.
 */
package com.talvanex.familycloud.ui

import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import coil3.compose.AsyncImage
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.CloudFileType
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.data.Playing
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The PlayerView is only bound to PlayerHub.controller and never owns a player, so onRelease just
 * unbinds it and does not stop playback.
 */
@Composable fun FamPlayer(onBack: () -> Unit) {
    val state by PlayerHub.current.collectAsState()
    // Mirrors the controller's visibility, so the back button and video prompts show and hide
    // together with the playback controls.
    val visible = remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory keeps a VideoAudioControl in the view's tag under R.id.fam_video_audio. The
        // update block can then feed it each new state, and onRelease can release it before the
        // view goes away.
        AndroidView(factory = { ctx -> PlayerView(ctx).apply { setBackgroundColor(android.graphics.Color.BLACK); setShutterBackgroundColor(android.graphics.Color.BLACK); player = PlayerHub.controller; useController = true; setShowSubtitleButton(true); setTag(R.id.fam_video_audio, VideoAudioControl(this, scope)); setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { visible.value = it == View.VISIBLE }) } },
            Modifier.fillMaxSize(), onRelease = {
                (it.getTag(R.id.fam_video_audio) as? VideoAudioControl)?.release(); it.player = null
            }, update = {
                it.player = PlayerHub.controller; (it.getTag(R.id.fam_video_audio) as? VideoAudioControl)?.update(state)
            })
        // showNext follows controller visibility, so the prompts appear only while the controls
        // are on screen.
        if (state?.kind == "video") VideoPrompts(showNext = visible.value)
        if (visible.value) TextButton(onBack, Modifier.align(Alignment.TopStart).statusBarsPadding().padding(12.dp)) { backLabel() }
        // Any kind other than "video" gets the square cover and title, because the PlayerView has
        // no picture to draw for it.
        state?.let { item ->
            if (item.kind != "video") Column(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(horizontal = 30.dp).padding(top = 80.dp), verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                AsyncImage(item.cover, null, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(28.dp)), contentScale = ContentScale.Crop)
                Text(item.title, style = FcType.title, color = Color.White)
            }
        }
    }
}
/**
 * Tapping the row outside its buttons calls open.
 */
@Composable fun MiniPlayer(item: Playing, open: () -> Unit) = Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(P.panel).clickable(onClick = open).padding(11.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
    AsyncImage(item.cover, null, Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
    // position is in milliseconds, so 90,500 becomes 90.5 before being passed to duration.
    Column(Modifier.weight(1f)) { Text(item.title, maxLines = 1, style = FcType.item); Text(duration(item.position / 1000.0), style = FcType.meta, color = P.muted) }
    // The toggle reads item.playing from the last emitted state. Both controller calls are skipped
    // while PlayerHub.controller is null.
    TextButton({ if (item.playing) PlayerHub.controller?.pause() else PlayerHub.controller?.play() }) { Text(if (item.playing) "Ⅱ" else "▶") }; TextButton({ PlayerHub.stop() }) { stopLabel() }
}
/**
 * Everything below is keyed by path, so a new path gets a fresh player and fresh state instead of
 * reusing the old one.
 */
@Composable fun DirectPlayer(api: FamilyCloudApi, path: String, close: () -> Unit) {
    val context = LocalContext.current
    // position and ready are saveable, so after recreation the new player seeks back and keeps the
    // play or pause choice. state, duration and failed start over from their defaults.
    val position = rememberSaveable(path) { mutableLongStateOf(0L) }
    val ready = rememberSaveable(path) { mutableStateOf(true) }
    val state = remember(path) { mutableIntStateOf(Player.STATE_BUFFERING) }
    val duration = remember(path) { mutableLongStateOf(0L) }
    val failed = remember(path) { mutableStateOf(false) }
    val player = remember(path) {
        // Media requests go through api.http via OkHttpDataSource, so they share the client used
        // for other API calls.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(
                OkHttpDataSource.Factory(api.http)
            ))
            .build()
            .apply {
                setMediaItem(MediaItem.fromUri(mediaUrl(api, path)))
                // Seeking before prepare starts loading at the restored position, which is 0 on
                // first open.
                seekTo(position.longValue)
                prepare()
                playWhenReady = ready.value
            }
    }
    // Keyed to the player, so when path changes the old listener is removed and the old player
    // released before the new one is used.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { ready.value = playWhenReady }
            override fun onPlaybackStateChanged(playbackState: Int) { state.intValue = playbackState }
            override fun onPlayerError(error: PlaybackException) { failed.value = true }
        }
        player.addListener(listener)
        // Keep the position so a recreated player resumes where this one stopped.
        onDispose { position.longValue = player.currentPosition; player.removeListener(listener); player.release() }
    }
    LaunchedEffect(player) {
        // The listener does not report progress, so position is polled every 300 ms until the
        // effect is cancelled. ExoPlayer reports an unknown duration as a negative constant, and
        // the clamp turns that into 0, which the checks below treat as unknown.
        while (true) { position.longValue = player.currentPosition; duration.longValue = player.duration.coerceAtLeast(0); delay(300) }
    }
    Box(Modifier.fillMaxSize().background(Color.Black).testTag("player:video").semantics {
        // Branch order sets priority. A failed player reads as an error even while buffering, and
        // buffering outranks the play flag, so a player with ready true that is buffering reads as
        // loading.
        stateDescription = fc(context, when {
            failed.value -> "storage_player_error"
            state.intValue == Player.STATE_BUFFERING -> "storage_player_loading"
            ready.value -> "storage_player_playing"
            else -> "storage_player_paused"
        })
        // The range is set only once the duration is known.
        if (duration.longValue > 0) progressBarRangeInfo = ProgressBarRangeInfo(position.longValue.toFloat(), 0f..duration.longValue.toFloat())
        customActions = listOf(CustomAccessibilityAction(fc(context, "storage_seek_forward")) {
            // Skips 10 s ahead. At 55,000 of 60,000 ms it seeks to 60,000; with an unknown
            // duration there is no clamp.
            player.seekTo((player.currentPosition + 10_000).let { if (duration.longValue > 0) it.coerceAtMost(duration.longValue) else it }); true
        })
    }) {
        AndroidView({ ctx -> PlayerView(ctx).apply { this.player = player } }, Modifier.fillMaxSize())
        // The spinner is hidden on failure, so the error card shows alone.
        if (state.intValue == Player.STATE_BUFFERING && !failed.value) CircularProgressIndicator(Modifier.align(Alignment.Center))
        if (failed.value) Surface(Modifier.align(Alignment.Center).padding(24.dp), color = P.panel) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(fc("storage_media_failed"))
            // failed is cleared first, then the same player and media item are prepared again.
            // Another error sets failed again through the listener.
            Button({ failed.value = false; player.prepare(); player.play() }, Modifier.testTag("player:retry")) { retryLabel() }
        } }
        TextButton(close, Modifier.statusBarsPadding().padding(16.dp).testTag("player:back")) { backLabel() }
    }
}
/**
 * Both early returns hand the whole screen to another viewer, and the state below is never created
 * for media or images.
 */
@Composable fun FamDocumentViewer(model: AppViewModel, view: FileView, close: () -> Unit) {
    // With no dot, substringAfterLast returns the whole name, so "README" gives "readme". That
    // matches no list and falls through to the download path.
    val ext = view.entry.name.substringAfterLast('.').lowercase()
    // The one download URL serves every branch. DirectPlayer resolves it itself through mediaUrl,
    // while FilePhotoPreview gets it already resolved.
    val url = "/api/files/download?space=${enc(view.space)}&path=${enc(view.path)}"
    if (ext in setOf("mp4", "mkv", "webm", "mov", "mp3", "m4a", "flac", "ogg", "wav")) return DirectPlayer(model.service, url, close)
    if (CloudFileType.mime(view.entry.name).startsWith("image/")) return FilePhotoPreview(model, view.entry.name, mediaUrl(model.service, url), close)
    val context = LocalContext.current
    // Keyed to view, so opening another file resets the page, the count and every loaded result.
    val page = remember(view) { mutableIntStateOf(0) }
    val count = remember(view) { mutableIntStateOf(0) }
    val error = remember(view) { mutableStateOf<String?>(null) }
    // message is keyed to view, so device-action feedback clears when another file opens.
    val message = remember(view) { mutableStateOf<String?>(null) }
    val text = remember(view) { mutableStateOf<String?>(null) }
    val file = remember(view) { mutableStateOf<File?>(null) }
    val image = remember(view) { mutableStateOf<Bitmap?>(null) }
    // Runs once per view. Text extensions are read as UTF-8. For epub, the first extracted
    // document is decoded and passed through decodeHtml. Any other file is stored in file, which
    // starts the render effect below. Cancellation is rethrown so that leaving the screen is not
    // shown as an error; any other failure shows its message.
    LaunchedEffect(view) {
        try {
            offMain {
                val local = prepareLocalFile(model.service, url, view, context.cacheDir)
                if (ext in setOf("txt", "md", "markdown", "rst", "log", "epub")) {
                    text.value = if (ext == "epub") decodeHtml(String(extractEpubFirstDocument(local), Charsets.UTF_8)) else String(local.readBytes(), Charsets.UTF_8)
                } else file.value = local
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { error.value = e.message }
    }
    // Re-runs when the file arrives or the page changes, rendering one page to a bitmap. count is
    // passed to render, and the paging row appears only once count is above 0. Any render failure
    // shows the "unsupported" text.
    LaunchedEffect(file.value, page.intValue) {
        file.value?.let { local -> try { image.value = offMain { DocumentPreview.render(local, page.intValue, count) } } catch (e: CancellationException) { throw e } catch (_: Exception) { error.value = fc(context, "unsupported") } } }
    // current is captured when the effect starts, so onDispose releases the file this effect was
    // created for, not the newer one.
    DisposableEffect(file.value) { val current = file.value; onDispose { current?.let(DocumentPreview::release) } }
    Column(Modifier.fillMaxSize().background(P.canvas).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(close) { backLabel() }
            Text(view.entry.name, Modifier.weight(1f), maxLines = 1, style = FcType.item)
        }
        // Feedback from the device actions comes back through the callback into message.
        FileDeviceActions(view, { message.value = it }, Modifier.padding(horizontal = 10.dp))
        message.value?.let { Text(it, Modifier.padding(horizontal = 18.dp), style = FcType.meta) }
        Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
            // The order gives precedence to error, then image, then text. The spinner stays until
            // one of them is set.
            when {
                error.value != null -> Column(Modifier.padding(28.dp)) {
                    Text(error.value!!)
                    Text(fc("file_copy_note"), color = P.textSecondary, style = FcType.meta)
                }
                image.value != null -> Image(image.value!!.asImageBitmap(), view.entry.name, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                text.value != null -> SelectionContainer { Text(text.value!!, Modifier.padding(22.dp), style = FcType.body) }
                else -> CircularProgressIndicator(Modifier.padding(40.dp))
            }
        }
        // The buttons keep page within 0 to count - 1. For example, with 3 pages, index 2 shows "3
        // / 3" and next is disabled.
        if (count.intValue > 0) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround, verticalAlignment = Alignment.CenterVertically) {
            TextButton({ page.intValue -= 1 }, enabled = page.intValue > 0) { previousLabel() }
            Text("${page.intValue + 1} / ${count.intValue}")
            TextButton({ page.intValue += 1 }, enabled = page.intValue < count.intValue - 1) { nextLabel() }
        }
    }
}

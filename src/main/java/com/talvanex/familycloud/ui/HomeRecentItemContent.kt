package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Content of one row in the recent list. Video entries open a detail view through openVideo
 * (HomeRecentOpenLibrary). Any other kind starts playback through HomeRecentPlay. Both paths draw a HomePoster.
 */
class HomeRecentItemContent(
    private val items: List<JsonElement>,
    private val context: Context,
    private val vm: AppViewModel,
    private val isPreview: Boolean,
    private val openVideo: (String, JsonElement) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val openFullPlayer: () -> Unit,
    private val notice: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items; any other value throws here.
        val item = items[index]
        val ctKey = str(item, "kind")
        // Every entry needs both an "item" and a "state" object. If either is missing, !!
        // throws NullPointerException.
        val ti = obj(item)["item"]!!
        val state = obj(item)["state"]!!
        val secs = num(state, "positionSeconds")
        // Any kind other than "video", such as "books" or albums, goes down the audio path.
        if (ctKey != "video") {
            val tracks = rows(ti, "tracks")
            // cur is -1 when no track id matches state.trackId. The progress then falls back
            // to seconds.
            val cur = tracks.indexOfFirst { str(it, "id") == str(state, "trackId") }
            val dur = num(ti, "durationSeconds")
            // The cover is preferred; a blank cover falls back to the poster.
            val poster = str(ti, "cover").ifBlank { str(ti, "poster") }
            val sub = fc(if (ctKey == "books") "home_audiobook" else "home_album")
            // With several tracks the progress is the position in the track list.
            // Example: cur 2 of 5 tracks gives 3/5 = 0.6. With one track, secs 90 of dur 360
            // gives 0.25. With dur 0, frac is null.
            val frac =
                if (cur >= 0 && tracks.size > 1) (cur + 1f) / tracks.size else if (dur > 0) (secs / dur).toFloat() else null
            // The click handler is rebuilt only when one of its captured inputs changes.
            val onClick = remember(coroutineScope, tracks, cur, vm, ctKey, ti, secs, openFullPlayer, notice, context) {
                HomeRecentPlay(coroutineScope, tracks, cur, vm, ctKey, ti, secs, openFullPlayer, notice, context)
            }
            HomePoster(vm, poster, str(ti, "title"), sub, frac, "home:recent:${str(ti, "id")}", !isPreview, onClick)
        } else {
            val dur = num(ti, "durationSeconds")
            // Episodes with season > 0 get an episode label, plus time left when the duration
            // is known. Other videos with a duration show only time left. Without a duration
            // they get the movie label.
            val sub =
                if (str(ti, "type") == "Episode" && num(ti, "season") > 0) {
                    fc("home_episode").fill("s" to num(ti, "season").toInt(), "e" to num(ti, "episode").toInt()) +
                        if (dur > 0) " · ${leftLabel(context, dur - secs)}" else ""
                } else if (dur > 0) {
                    leftLabel(context, dur - secs)
                } else {
                    fc("home_movie")
                }
            val poster = str(ti, "poster")
            // Episodes show the series title. A blank series title falls back to the item's
            // own title.
            val title = str(ti, "seriesTitle").ifBlank { str(ti, "title") }
            val frac = if (dur > 0) (secs / dur).toFloat() else null
            // The detail handler captures only openVideo and ti, so only these invalidate it.
            val onClick = remember(openVideo, ti) { HomeRecentOpenLibrary(openVideo, ti) }
            HomePoster(vm, poster, title, sub, frac, "home:recent:${str(ti, "id")}", !isPreview, onClick)
        }
    }
}

/** One entry of the continue row (FamHome.8.kt). */
@Composable internal fun LazyItemScope.HomeRecentItem(
    e: JsonElement, context: Context, vm: AppViewModel, isPreview: Boolean, openVideo: (String, JsonElement) -> Unit,
    scope: CoroutineScope, openFullPlayer: () -> Unit, notice: (String) -> Unit,
) = HomeRecentItemContent(listOf(e), context, vm, isPreview, openVideo, scope, openFullPlayer, notice)(this, 0)

package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Content of one row in the recent list. Video entries open a detail view through openVideo. Any
 * other kind starts playback through HomeRecentPlay. Both paths draw a HomePoster.
 */
class HomeRecentItemContent(
    private val items: List<JsonElement>,
    private val context: Context,
    private val vm: AppViewModel,
    private val isPreview: Boolean,
    private val openVideo: (key: JsonElement, title: String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val openFullPlayer: () -> Unit,
    private val notice: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Bits 0x6 record whether scope changed and bits 0x30 whether index changed. The caller's
        // bits are kept when it already knows; otherwise the composer is asked.
        var dirty = changed
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        // Only recompose when the item scope or the index changed.
        if (changed and 0x6 == 0) {
            dirty =
                dirty or (if (composer.changed(scope)) 0x4 else 0x2)
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 0x10)
        }
        // The body is skipped only when scope and index are both known unchanged and the composer
        // allows skipping. Otherwise the row is rebuilt.
        if (composer.shouldExecute(dirty and 0x93 != 0x92, dirty and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // index must lie within items; any other value throws here.
            val item = items[index]
            composer.startReplaceGroup(209171913)
            sourceInformation(composer, "C:FamHome.kt#sewvt4")
            val ctKey = str(item, "kind")
            // Every entry needs both an "item" and a "state" object. If either is missing, !!
            // throws NullPointerException.
            val ti = obj(item)["item"]!!
            val state = obj(item)["state"]!!
            val secs = num(state, "positionSeconds")
            // Any kind other than "video", such as "books" or albums, goes down the audio path.
            if (ctKey != "video") {
                composer.startReplaceGroup(210107926)
                sourceInformation(composer, "314@20752L59,316@21032L486,313@20644L874")
                val tracks = rows(ti, "tracks")
                // cur is -1 when no track id matches state.trackId. The progress then falls back
                // to seconds.
                val cur = tracks.indexOfFirst { str(it, "id") == str(state, "trackId") }
                // Example: cur 2 of 5 tracks gives 3/5 = 0.6. With one track, secs 90 of dur 360
                // gives 0.25. With dur 0, frac is null.
                val dur = num(ti, "durationSeconds")
                // The cover is preferred; a blank cover falls back to the poster.
                val poster = str(ti, "cover").ifBlank { str(ti, "poster") }
                val sub = fc(
                    if (ctKey == "books") "home_audiobook" else "home_album",
                    composer,
                    0
                )
                // With several tracks the progress is the position in the track list.
                val frac =
                    if (cur >= 0 && tracks.size > 1) (cur + 1f) / tracks.size else if (dur > 0) (secs / dur).toFloat() else null
                composer.startReplaceGroup(-1224400529)
                sourceInformation(composer, "CC(remember):FamHome.kt#9igjgp")
                // The click handler is rebuilt only when one of its captured inputs changes.
                // Otherwise HomePoster gets the same instance on every recomposition.
                val invalid = composer.changedInstance(coroutineScope) or composer.changedInstance(tracks) or
                    composer.changed(cur) or composer.changedInstance(vm) or composer.changed(ctKey) or
                    composer.changedInstance(ti) or composer.changed(secs) or composer.changed(openFullPlayer) or
                    composer.changed(notice) or composer.changedInstance(context)
                var remembered: Any? = composer.rememberedValue()
                // Composer.Empty means nothing is remembered yet, as on the first composition.
                if (invalid || remembered === Composer.Empty) {
                    remembered =
                        HomeRecentPlay(
                            coroutineScope,
                            tracks,
                            cur,
                            vm,
                            ctKey,
                            ti,
                            secs,
                            openFullPlayer,
                            notice,
                            context
                        )
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                HomePoster(
                    vm,
                    poster,
                    str(ti, "title"),
                    sub,
                    frac,
                    "home:recent:${str(ti, "id")}",
                    !isPreview,
                    onClick,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(209319503)
                sourceInformation(composer, "308@20362L27,307@20138L251")
                val dur = num(ti, "durationSeconds")
                // Episodes with season > 0 get an episode label, plus time left when the duration
                // is known. Other videos with a duration show only time left. Without a duration
                // they get the movie label.
                val sub =
                    if (str(ti, "type") == "Episode" && num(
                            ti,
                            "season"
                        ) > 0
                    ) {
                        composer.startReplaceGroup(1115136111)
                        sourceInformation(composer, "304@19810L18")
                        val label = fill(
                            fc("home_episode", composer, 6),
                            "s" to num(ti, "season").toInt(),
                            "e" to num(ti, "episode").toInt()
                        ) + if (dur > 0)
                            " · ${leftLabel(
                                context,
                                dur - secs
                            )}" else ""
                        composer.endReplaceGroup()
                        label
                    } else if (dur > 0) {
                        // Each branch opens its own group, so switching branches replaces the
                        // group instead of reusing another branch's slots.
                        composer.startReplaceGroup(1115143824)
                        composer.endReplaceGroup()
                        leftLabel(context, dur - secs)
                    } else {
                        composer.startReplaceGroup(1115145241)
                        sourceInformation(composer, "306@20101L16")
                        val label = fc("home_movie", composer, 6)
                        composer.endReplaceGroup()
                        label
                    }
                val poster = str(ti, "poster")
                // Episodes show the series title. A blank series title falls back to the item's
                // own title.
                val title = str(ti, "seriesTitle").ifBlank { str(ti, "title") }
                val frac = if (dur > 0) (secs / dur).toFloat() else null
                composer.startReplaceGroup(-1633490746)
                sourceInformation(composer, "CC(remember):FamHome.kt#9igjgp")
                // The detail handler captures only openVideo and ti, so only these invalidate it.
                val invalid = composer.changed(openVideo) or composer.changedInstance(ti)
                var remembered: Any? = composer.rememberedValue()
                if (invalid || remembered === Composer.Empty) {
                    remembered =
                        HomeRecentDetail(
                            openVideo,
                            ti
                        )
                    composer.updateRememberedValue(remembered)
                }
                val onClick = remembered as () -> Unit
                composer.endReplaceGroup()
                HomePoster(
                    vm,
                    poster,
                    title,
                    sub,
                    frac,
                    "home:recent:${str(ti, "id")}",
                    !isPreview,
                    onClick,
                    composer,
                    0
                )
                composer.endReplaceGroup()
            }
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // When skipped, the row from the previous composition stays as it was.
        composer.skipToGroupEnd()
    }
}

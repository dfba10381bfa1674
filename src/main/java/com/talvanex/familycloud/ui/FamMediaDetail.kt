package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.ApiException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * A title's page: hero, play/resume and watchlist, overview, directors and, for a series, its
 * episodes by season. [source] is "library" for catalog titles and the kind for discover results,
 * which the server doesn't hold, so they show as passed in.
 */
@Composable
fun FamMediaDetail(vm: AppViewModel, source: String, item: JsonElement, play: (JsonElement) -> Unit, notice: (String) -> Unit) {
    val id = str(item, "id")
    val discovered = source != "library"
    // A 404 means the title left the library; it loads as null and shows as missing.
    val loaded = remote(id) {
        if (discovered) item else try { vm.service.requestJson("GET", "/api/media/items/${enc(id)}") } catch (e: ApiException) { if (e.status == 404) JsonNull else throw e }
    }
    val state = remote(id) { vm.service.state() }
    val mine = rows(state.value).firstOrNull { str(it, "id") == id }
    val title = loaded.value
    when {
        loaded.loading || loaded.error != null -> BusyOrError(loaded)
        title == JsonNull -> Box(Modifier.fillMaxSize().padding(26.dp), Alignment.Center) { Text(fc("media_item_missing"), color = P.textSecondary, modifier = Modifier.testTag("media:missing")) }
        else -> {
            val context = LocalContext.current
            val scope = rememberCoroutineScope()
            val busy = remember(id) { mutableStateOf(false) }
            val listed = remember(id) { mutableStateOf(flag(title, "watchlist")) }
            // The state list is the user's own record, so it wins over the catalog's flag once loaded.
            LaunchedEffect(mine) { if (mine != null) listed.value = flag(mine, "watchlist") }
            // Episodes live in the catalog beside their series, matched by series title.
            val catalog = remote(if (str(title, "type") == "Series") id else null) {
                if (str(title, "type") == "Series") vm.service.requestJson("GET", "/api/media/catalog") else JsonNull
            }
            val episodes = rows(catalog.value).filter { str(it, "type") == "Episode" && str(it, "seriesTitle") == str(title, "title") }
            val seasons = episodes.map { num(it, "season").toInt() }.distinct().sorted()
            val season = remember(id) { mutableIntStateOf(-1) }
            val shown = seasons.firstOrNull { it == season.intValue } ?: seasons.firstOrNull()
            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                item { with(MediaDetailHeroItem(vm, title, discovered)) { invoke() } }
                item { with(MediaDetailActions(title, vm, id, discovered, context, scope, notice, play, mine, busy, listed)) { invoke() } }
                item { with(MediaDetailOverview(title)) { invoke() } }
                val directors = rows(title, "directors").mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                if (directors.isNotEmpty()) item { Box(Modifier.padding(horizontal = 22.dp)) { DirectorsLine(directors)(this@item) } }
                // At most 12 of the cast, each as "name · role".
                if (rows(title, "cast").isNotEmpty()) item { CastItem(title)(this) }
                if (seasons.size > 1) item {
                    Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        seasons.forEach { n -> FilterChip(n == shown, { season.intValue = n }, label = { Text("${fc("tv_season")} $n") }) }
                    }
                }
                items(episodes.filter { num(it, "season").toInt() == shown }.sortedBy { num(it, "episode") }, key = { str(it, "id") }) { ep ->
                    val done = rows(state.value).firstOrNull { str(it, "id") == str(ep, "id") }
                    Panel(Modifier.padding(horizontal = 22.dp).clickable { play(ep) }.testTag("episode:${str(ep, "id")}")) {
                        Text("${num(ep, "episode").toInt()}. ${str(ep, "title")}", color = P.text, style = FcType.item)
                        if (done != null && flag(done, "watched")) Text(fc("tv_watched"), color = P.muted, style = FcType.meta)
                    }
                }
            }
        }
    }
}

// ── The pieces of the decompiled title-page builder (FamMediaKt.2) ──

/** Plays the episode, or the title; beside a series' episode, shows or hides its season. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun detailActionsSection(isEpisode: Boolean, item: JsonElement?, onEpisodePlay: (JsonObject) -> Unit, scope: CoroutineScope, vm: AppViewModel, serverId: String, seasonExpanded: MutableState<Boolean>, onSeasonPlay: (JsonElement) -> Unit, ctx: Context, parent: JsonElement?, tmdbId: MutableState<String>) {
    Row(Modifier.padding(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Button({ if (isEpisode) (item as? JsonObject)?.let(onEpisodePlay) else item?.let(onSeasonPlay) }, enabled = item != null) { Text(fc("play")) }
        if (parent != null) FilterChip(seasonExpanded.value, { seasonExpanded.value = !seasonExpanded.value }, label = { Text(fc("seasons")) })
    }
}

/** An episode's place in its series: "Season 1 · 2". */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun detailExtraSection(scope: CoroutineScope, vm: AppViewModel, item: JsonElement?, imdbId: String, serverId: String, onSeasonPlay: (JsonElement) -> Unit, ctx: Context, addToQueue: MutableState<Boolean>, tmdbId: MutableState<String>) =
    Text("${fc("tv_season")} ${num(item, "season").toInt()} · ${num(item, "episode").toInt()}", color = P.textSecondary, style = FcType.meta, modifier = Modifier.padding(horizontal = 22.dp))

/** An episode of the builder's season list: a tap plays it, a long press asks for its menu. */
@Composable
internal fun MediaTile(item: JsonObject?, onClick: (JsonObject) -> Unit, onLongPress: (JsonObject) -> Unit) {
    if (item == null) return
    Panel(Modifier.padding(horizontal = 22.dp).combinedClickable(onLongClick = { onLongPress(item) }) { onClick(item) }) {
        Text(str(item, "title"), color = P.text, style = FcType.item)
    }
}

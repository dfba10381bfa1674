package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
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
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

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
            // The builder's actions section draws these: play or resume, the watchlist, and a
            // series' seasons.
            val actions: @Composable LazyItemScope.() -> Unit = {
                Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    with(MediaDetailActions(title, vm, id, discovered, context, scope, notice, play, mine, busy, listed)) { invoke() }
                    if (seasons.size > 1) Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        seasons.forEach { n -> FilterChip(n == shown, { season.intValue = n }, label = { Text("${fc("tv_season")} $n") }) }
                    }
                }
            }
            val shownEpisodes = Remote(JsonArray(episodes.filter { num(it, "season").toInt() == shown }.sortedBy { num(it, "episode") }), loading = false)
            // The builder's season toggle, provider id and queue flag; the seasons are the actions' chips.
            val expanded = remember(id) { mutableStateOf(true) }
            val providerId = remember(id) { mutableStateOf(str(title, "providerId")) }
            val queued = remember(id) { mutableStateOf(false) }
            CompositionLocalProvider(LocalTitleActions provides actions) {
                LazyColumn(contentPadding = PaddingValues(bottom = 24.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    buildDetailItems(str(title, "type") == "Episode", shownEpisodes, title, vm, play, scope, id, expanded, play, context, null, providerId, str(title, "imdbId"), queued)
                }
            }
        }
    }
}

// ── The pieces of the title page ──

/** The title's actions as its page gives them (LocalTitleActions): play or resume, the watchlist and the seasons. */
internal val LocalTitleActions = staticCompositionLocalOf<@Composable LazyItemScope.() -> Unit> { {} }

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun LazyItemScope.detailActionsSection(isEpisode: Boolean, item: JsonElement?, onEpisodePlay: (JsonObject) -> Unit, scope: CoroutineScope, vm: AppViewModel, serverId: String, seasonExpanded: MutableState<Boolean>, onSeasonPlay: (JsonElement) -> Unit, ctx: Context, parent: JsonElement?, tmdbId: MutableState<String>) =
    LocalTitleActions.current(this)

/** An episode's place in its series: "Season 1 · 2". */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun detailExtraSection(scope: CoroutineScope, vm: AppViewModel, item: JsonElement?, imdbId: String, serverId: String, onSeasonPlay: (JsonElement) -> Unit, ctx: Context, addToQueue: MutableState<Boolean>, tmdbId: MutableState<String>) =
    Text("${fc("tv_season")} ${num(item, "season").toInt()} · ${num(item, "episode").toInt()}", color = P.textSecondary, style = FcType.meta, modifier = Modifier.padding(horizontal = 22.dp))

/** An episode of the builder's season list, "2. Low Tide": a tap plays it, a long press asks for its menu. */
@Composable
internal fun MediaTile(item: JsonObject?, onClick: (JsonObject) -> Unit, onLongPress: (JsonObject) -> Unit) {
    if (item == null) return
    Panel(Modifier.padding(horizontal = 22.dp).combinedClickable(onLongClick = { onLongPress(item) }) { onClick(item) }.testTag("episode:${str(item, "id")}")) {
        Text("${num(item, "episode").toInt()}. ${str(item, "title")}", color = P.text, style = FcType.item)
        if (flag(item, "watched")) Text(fc("tv_watched"), color = P.muted, style = FcType.meta)
    }
}

package com.talvanex.familycloud.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Composable
fun FamLibrary(vm: AppViewModel, kind: String, open: (String, JsonElement) -> Unit) {
    // Keyed by kind, so switching kind clears the query and leaves discover mode.
    var query by remember(kind) { mutableStateOf("") }
    var search by remember(kind) { mutableStateOf("") }
    var discover by remember(kind) { mutableStateOf(false) }
    // Not keyed by kind, so the reload counter and the watchlist filter survive switching between
    // movies and TV.
    var reloadKey by remember { mutableIntStateOf(0) }
    var watchlist by remember { mutableStateOf(false) }
    // Debounce typing before the query becomes the active search.
    LaunchedEffect(query) { delay(350); search = query.trim() }
    // Outside discover the key stays "library", so typing never refetches; the title filter below
    // narrows the cached catalog locally. Discover with a search shorter than two characters also
    // falls back to the catalog.
    val catalog = remote(Triple(kind, if (discover) search else "library", reloadKey)) {
        vm.service.requestJson("GET", if (discover && search.length >= 2) "/api/media/discover?kind=$kind&q=${enc(search)}" else "/api/media/catalog")
    }
    val state = remote(reloadKey) { vm.service.requestJson("GET", "/api/media/state") }
    // Discover results come back already matched, so type and title checks apply only to the
    // library. The watchlist filter keeps items whose id has a state row flagged "watchlist";
    // title matching ignores case.
    val items = rows(catalog.value).filter { val t = str(it, "type"); (discover || t == if (kind == "movie") "Movie" else "Series") && (discover || search.isEmpty() || str(it, "title").contains(search, true)) && (!watchlist || rows(state.value).any { s -> str(s, "id") == str(it, "id") && flag(s, "watchlist") }) }
    Column(Modifier.fillMaxSize()) {
        PageHeading(fc(if (kind == "movie") "movies" else "tv"), fc(if (kind == "movie") "movie_sub" else "tv_sub"))
        SearchField(query, { query = it }, fc("search_all"))
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(!discover, { discover = false }, label = { Text(fc("all")) })
            // Watchlist filters the library, so turning it on leaves discover.
            FilterChip(watchlist, { watchlist = !watchlist; discover = false }, label = { Text(fc("watchlist")) })
            // Discover needs at least two search characters, matching the request rule above, and
            // clears the watchlist filter.
            FilterChip(discover, { if (search.length >= 2) { discover = true; watchlist = false } }, label = { Text(fc("discover")) }, enabled = search.length >= 2)
        }
        when {
            // Retry bumps reloadKey, which refetches both the catalog and the watch state.
            catalog.loading || catalog.error != null -> BusyOrError(catalog) { reloadKey++ }
            items.isEmpty() -> Box(Modifier.fillMaxSize().padding(26.dp), Alignment.Center) { Text(fc("no_media"), color = P.textSecondary) }
            else -> {
                val media = LocalFamStyle.current.mediaLayout
                // Rails appear only for the unfiltered library; any search or discover uses the
                // grid.
                if (media == "streaming" && !discover && search.isEmpty()) {
                    // In-progress rows keep state order and are matched to catalog items by id;
                    // state rows with no matching item are dropped.
                    val active = rows(state.value).filter { num(it, "positionSeconds") > 0 && !flag(it, "watched") }.mapNotNull { s -> items.firstOrNull { m -> str(m, "id") == str(s, "id") } }
                    // Only string genres count; the first 8 distinct ones are kept, in item order.
                    val cats = items.flatMap { rows(it, "genres").mapNotNull { g -> (g as? JsonPrimitive)?.contentOrNull } }.distinct().take(8)
                    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                        buildStreamingContent(active, cats, vm, items, open, this)
                    }
                } else {
                LazyVerticalGrid(GridCells.Adaptive(135.dp), contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 22.dp, bottom = 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    buildGridContent(media, items, discover, search, vm, open, kind, this)
                }
                }
            }
        }
    }
}

private fun buildStreamingContent(active: List<JsonElement>, cats: List<String>, vm: AppViewModel, items: List<JsonElement>, open: (String, JsonElement) -> Unit, scope: androidx.compose.foundation.lazy.LazyListScope) {
            if (active.isNotEmpty()) scope.item { StreamingRail(fc("continue_watching"), active.take(10), RailIcon.Clock, vm, vm.prefs.preferredBackdropContext()) { open(str(it, "type"), it) } }
            scope.item {
                // Feature the first in-progress item, else the first catalog item.
                val feature = active.firstOrNull() ?: items.firstOrNull()
                // A watched item shows full progress; otherwise a fraction scales to percent, so
                // 0.42 becomes 42. Blank or "0" subtitle parts are dropped.
                if (feature != null) StreamingHero(str(feature, "title", "Media"), listOf(str(feature, "year"), str(feature, "genre").split(",").firstOrNull() ?: str(feature, "type")).filter { it.isNotBlank() && it != "0" }.joinToString(" • ").ifBlank { "Family Cloud" }, if (flag(feature, "watched")) 100f else (num(feature, "progress") * 100).toFloat(), vm.mediaImage(feature, "backdrop", "backdrop", heroBackdropContext(vm.prefs.preferredBackdropContext(), "streaming")), if (active.isEmpty()) fc("top_pick") else fc("watch_now"), true, { open(str(feature, "type"), feature) })
            }
            scope.item { StreamingRail(fc("popular"), items.take(12), RailIcon.Star, vm, vm.prefs.preferredBackdropContext()) { open(str(it, "type"), it) } }
            if (cats.isNotEmpty()) scope.item { StreamingRail(fc("trending_genres"), cats, RailIcon.Chip, vm, null, { "" }, ::streamingGenreStyle) {} }
            // Only genres with at least one matching item get a rail.
            scope.items(cats.filter { category -> items.any { it.hasGenre(category) } }, key = { "genre:$it" }) { category ->
                StreamingRail(
                    fc("top_picks_for_genre").replace("%@", category),
                    items.streamingGenre(category).take(12),
                    RailIcon.Chip,
                    vm,
                    null,
                    { "posters" }
                ) { open(str(it, "type"), it) }
            }
}

private fun buildGridContent(media: String, items: List<JsonElement>, discover: Boolean, search: String, vm: AppViewModel, open: (String, JsonElement) -> Unit, kind: String, scope: androidx.compose.foundation.lazy.grid.LazyGridScope) {
                    if (media == "grid" && !discover && search.isEmpty()) {
                        scope.item(span = { GridItemSpan(maxLineSpan) }) { FamGridControls(vm, kind) }
                        // Every shelf is capped at 14 items, and genres match by case-insensitive
                        // substring of "genre". The decade test reads the year's first two digits:
                        // "2021" gives 20 and qualifies, while "1999" gives 19 and a missing year
                        // counts as 0, so neither does.
                        val map = linkedMapOf(fc("favorites") to items.filter { flag(it, "watchlist") || flag(it, "watched") }.take(14), fc("action") to items.filter { str(it, "genre").contains("Action", true) }.take(14), fc("drama") to items.filter { str(it, "genre").contains("Drama", true) }.take(14), fc("comedy") to items.filter { str(it, "genre").contains("Comedy", true) }.take(14), fc("recently_added") to items.sortedByDescending { str(it, "addedDate") }.take(14), fc("this_decade") to items.filter { s -> (str(s, "year").take(2).toIntOrNull() ?: 0) >= 20 }.take(14))
                        // Empty shelves get no heading.
                        map.forEach { (title, row) -> if (row.isNotEmpty()) scope.item(span = { GridItemSpan(maxLineSpan) }) { Text(title, color = P.textPrimary, fontFamily = FontFamily.Monospace, fontSize = 14.sp, modifier = Modifier.padding(start = 22.dp, end = 22.dp, top = 8.dp)) }; scope.items(row, key = { str(it, "id") }) { item -> StreamingWideCard(item, vm, { open(str(item, "type"), item) }, 95.dp) } }
                    } else {
                    scope.item(span = { GridItemSpan(maxLineSpan) }) { FamGridControls(vm, kind) }
                    // Discover cards have no open action and show a download label instead.
                    scope.items(items, key = { str(it, "id") }) { item -> StreamingWideCard(item, vm, if (discover) ({}) else { { open(str(item, "type"), item) } }, 190.dp, if (discover) "…" else "", if (discover) fc("download_zim") else "") }
                    }
}

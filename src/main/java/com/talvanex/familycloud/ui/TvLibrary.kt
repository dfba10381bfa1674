/*
 * Shows the TV library, a left column of tabs and settings beside a four-column poster grid. Two
 * helpers read the catalogue and this account's watch state. tabItems turns those lists and the
 * search query into the titles one tab shows. TvLibrary rebuilds that list on every composition
 * and keeps a FocusRequester per poster id. It chooses where focus starts from the last opened
 * title or the settings flag, and hands remote keys in the grid to TvKeyHandler. TvPoster draws
 * one grid cell, reports its focus upward and scrolls itself into view with a margin.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.launch
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement

/** The library's tabs: titles in progress, movies, series, and a title search. */
private val TV_TABS = listOf("continue" to "tv_continue", "movies" to "movies", "series" to "tv", "search" to "search")

/**
 * Within the two-minute window the catalogue on screen is reused (background); otherwise it is
 * read again. Episodes stay in the catalogue: the resume list and a series' page read them.
 */
internal fun loadTitles(background: Boolean, api: FamilyCloudApi, catalog: MutableState<List<JsonElement>>): List<JsonElement> =
    if (background) catalog.value else rows(api.requestJson("GET", "/api/media/catalog"))

/** This account's watch state: one row per title with positionSeconds, watched and watchlist. */
internal fun loadProgress(api: FamilyCloudApi): List<JsonElement> = rows(api.requestJson("GET", "/api/media/state"))

/** The titles a tab lists: the resume list in the order the state rows come (latest first). */
private fun tabItems(tab: String, catalog: List<JsonElement>, states: List<JsonElement>, query: String): List<JsonElement> = when (tab) {
    "continue" -> {
        // This lookup lets state rows be turned back into catalogue items.
        val byId = catalog.associateBy { str(it, "id") }
        // Example: states A (120 s), B (0 s), C (watched) and D (30 s, with no catalogue row) give
        // [A]. B has no position, C is watched and D is dropped by mapNotNull.
        states.filter { num(it, "positionSeconds") > 0 && !flag(it, "watched") }.mapNotNull { byId[str(it, "id")] }
    }
    "movies" -> catalog.filter { str(it, "type") == "Movie" }
    "series" -> catalog.filter { str(it, "type") == "Series" }
    else -> if (query.isBlank()) emptyList() else catalog.filter { str(it, "type") != "Episode" && str(it, "title").contains(query.trim(), ignoreCase = true) }
}

/**
 * The library: the tabs on the left, a four-column poster grid on the right that the remote moves
 * through (TvKeyHandler), settings and the update offer under the tabs. Back from a title focuses
 * its poster again; back from settings focuses the settings button.
 */
@Composable
fun TvLibrary(
    api: FamilyCloudApi,
    catalog: List<JsonElement>,
    states: List<JsonElement>,
    tab: String,
    failure: String?,
    onTab: (String) -> Unit,
    onOpen: (String) -> Unit,
    onRetry: () -> Unit,
    onSettings: () -> Unit,
    updateAvailable: Boolean,
    onUpdate: () -> Unit,
    returnFocus: Boolean,
    loading: Boolean,
    lastOpenedId: String?,
) {
    // The query survives recreation and is kept when switching tabs, but only the search tab reads
    // it.
    val query = rememberSaveable { mutableStateOf("") }
    // The list is recomputed on every composition from the current catalogue, states and query.
    val items = tabItems(tab, catalog, states, query.value)
    val navFocus = remember { FocusRequester() }
    val settingsFocus = remember { FocusRequester() }
    val searchFocus = remember { FocusRequester() }
    val gridEntry = remember { FocusRequester() }
    // The map is rebuilt whenever the item list changes. Items with the same id collapse into one
    // entry.
    val posterFocus = remember(items) { items.associate { str(it, "id") to FocusRequester() } }
    val focused = remember { mutableStateOf<JsonElement?>(null) }
    val movingFocus = remember { mutableStateOf<Job?>(null) }
    val grid = rememberLazyGridState()
    val focusScope = rememberCoroutineScope()
    // This is the index of the last opened title, or 0 when it is absent, because indexOfFirst
    // returns -1 and coerceAtLeast raises it to 0.
    val entryIndex = remember(items, lastOpenedId) { mutableStateOf(items.indexOfFirst { str(it, "id") == lastOpenedId }.coerceAtLeast(0)) }
    // This lets the remembered content below always call the newest onOpen without being rebuilt.
    val open by rememberUpdatedState(onOpen)
    // The content is rebuilt only when the items, the api or the requester map change.
    val content = remember(items, api, posterFocus) {
        ItemsIndexedContent(items, api, posterFocus, navFocus, gridEntry, focused, { id -> open(id) }, entryIndex)
    }
    // Where focus starts: the title just left, the settings button after settings, else the tab.
    LaunchedEffect(lastOpenedId, returnFocus, items.isEmpty()) {
        // The effect is keyed on isEmpty rather than on the list itself. It reruns when titles
        // first appear, not on every list change.
        val last = items.indexOfFirst { str(it, "id") == lastOpenedId }
        // A requester that is not attached yet throws. That failure is dropped and focus stays
        // put.
        runCatching {
            when {
                last >= 0 -> scrollToTvItem(grid, last, posterFocus, items)
                returnFocus -> settingsFocus.requestFocus()
                else -> navFocus.requestFocus()
            }
        }
    }
    Row(Modifier.fillMaxSize().padding(40.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(fc("tv_library"), color = Color.White, fontSize = 30.sp)
            // Only the current tab gets navFocus, so other code that targets navFocus always
            // reaches the tab on screen.
            for ((key, label) in TV_TABS) TvAction(
                fc(label),
                highlighted = key == tab,
                semanticsTag = "tv-tab:$key",
                focusRequester = if (key == tab) navFocus else null,
                onClick = { onTab(key) },
                modifier = Modifier.fillMaxWidth().focusProperties { right = if (items.isEmpty()) FocusRequester.Default else gridEntry },
            )
            // After returning from settings, this button is drawn as primary while returnFocus is
            // set.
            TvAction(fc("tv_settings"), primary = returnFocus, semanticsTag = "tv-settings", focusRequester = settingsFocus, onClick = onSettings, modifier = Modifier.fillMaxWidth())
            if (updateAvailable) TvAction(fc("tv_update_banner_action"), semanticsTag = "tv-update", onClick = onUpdate, modifier = Modifier.fillMaxWidth())
        }
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // A failure is shown above the grid with a reload button and does not hide whatever
            // titles are still listed.
            if (failure != null) Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(failure, color = Color(0xFFFFB4A8), fontSize = 18.sp)
                TvAction(fc("tv_reload"), compact = true, semanticsTag = "tv-reload", onClick = onRetry)
            }
            // Left from the search field goes to the current tab.
            if (tab == "search") BasicTextField(
                query.value, { query.value = it },
                Modifier.fillMaxWidth().focusRequester(searchFocus).focusProperties { left = navFocus }
                    .clip(RoundedCornerShape(12.dp)).background(TvPanel).padding(16.dp).testTag("tv-search"),
                textStyle = TextStyle(color = Color.White, fontSize = 20.sp), singleLine = true,
                decorationBox = { field -> if (query.value.isEmpty()) Text(fc("tv_search_hint"), color = Color.Gray, fontSize = 20.sp); field() },
            )
            // Loading is checked first. An empty list shows a message on every tab except search,
            // where an empty result simply leaves the grid empty.
            when {
                loading -> TvMessage(fc("tv_checking_library"))
                items.isEmpty() && tab != "search" -> TvMessage(fc(if (tab == "continue") "tv_empty_continue" else "tv_empty"))
                // A focused poster is scrolled only as far as shows it whole, with its margin.
                else -> CompositionLocalProvider(LocalBringIntoViewSpec provides remember { TvBringIntoViewSpec() }) { LazyVerticalGrid(
                    GridCells.Fixed(4),
                    Modifier.fillMaxSize().onKeyEvent(TvKeyHandler(items, navFocus, tab, searchFocus, focusScope, movingFocus, focused, grid, posterFocus)),
                    state = grid,
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    // Items are keyed by id, and each cell is drawn by the remembered content at
                    // its index.
                    itemsIndexed(items, key = { _, it -> str(it, "id") }) { index, _ -> with(content) { Content(index) } }
                } }
            }
        }
    }
}

/**
 * A poster of the grid: the art when the server has one, else the title on a panel. Left from
 * the first column goes to the tabs; the poster the grid is entered at also answers gridEntry.
 */
@Composable
fun TvPoster(api: FamilyCloudApi, item: JsonElement, requester: FocusRequester?, left: FocusRequester, grid: FocusRequester?, focus: () -> Unit, open: () -> Unit) {
    val focused = remember { mutableStateOf(false) }
    val reveal = remember { BringIntoViewRequester() }
    // The last measured size is kept so that revealPoster can work out the area to bring into
    // view.
    val dimensions = remember { mutableStateOf(IntSize.Zero) }
    val scope = rememberCoroutineScope()
    // The margin, 18 dp, is converted to pixels for the current screen density.
    val margin = with(LocalDensity.current) { 18.dp.toPx() }
    // Art is loaded only for poster paths that start with /api/. Any other value shows the title's
    // first letter instead.
    val art = str(item, "poster").takeIf { it.startsWith("/api/") }
    // A poster can carry both its own requester and gridEntry, so either one can focus it.
    Column(
        Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .then(if (grid != null) Modifier.focusRequester(grid) else Modifier)
            .focusProperties { this.left = left }
            .bringIntoViewRequester(reveal)
            .onSizeChanged { dimensions.value = it }
            // The focused poster comes into view with 18 dp around it, the grid's gaps, so its
            // neighbours' edges show.
            .onFocusChanged { focused.value = it.isFocused; if (it.isFocused) { focus(); scope.launch { revealPoster(reveal, margin, dimensions) } } }
            .testTag("tv-poster:${str(item, "id")}")
            .clip(RoundedCornerShape(14.dp))
            .background(if (focused.value) Color.White else TvPanel)
            .clickable(onClick = open)
            .padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The art area is held at 16:9 whatever the image size, and ContentScale.Crop fills it.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color(0xFF2A3244)), contentAlignment = Alignment.Center) {
            if (art != null) AsyncImage(mediaUrl(api, art), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Text(str(item, "title").take(1), color = Color.White, fontSize = 32.sp)
        }
        // Text turns black on the white background of a focused poster.
        val ink = if (focused.value) Color.Black else Color.White
        Text(str(item, "title"), color = ink, fontSize = 18.sp, maxLines = 2)
        val year = num(item, "year").toInt()
        if (year > 0) Text(year.toString(), color = ink, fontSize = 14.sp)
        // progress is read as a fraction. Example: 0.4 fills 40% of the bar and 1.7 is clamped to
        // full. The bar is hidden when progress is zero or the title is watched.
        val progress = num(item, "progress")
        if (progress > 0 && !flag(item, "watched")) Box(Modifier.fillMaxWidth().height(4.dp).background(Color.Gray)) {
            Box(Modifier.fillMaxWidth(progress.toFloat().coerceIn(0f, 1f)).height(4.dp).background(TvAccent))
        }
    }
}

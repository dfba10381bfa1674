/*
 * Builds the family media screens: a movie or TV library with search, watchlist and discover
 * filters, plus poster cards, a hero banner, a facts line and an album save button. FamLibrary
 * loads the catalog and the viewing state through remote, filters the catalog rows in memory, then
 * hands the result to one of three layouts picked from the style's mediaLayout value. The layouts
 * are a streaming page of shelves, a sortable list and a poster grid. MediaTile and MediaHero both
 * draw their facts with MediaFacts. A single reloadKey is shared by both loads, so one retry
 * refreshes the catalog and the state together.
 */
package com.talvanex.familycloud.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.talvanex.familycloud.R
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Composable that offers saving a music album, with its permission request and progress text.
@Composable
fun SaveMusicAlbum(model: AppViewModel, element: JsonElement) {
    val context = LocalContext.current
    // Progress is looked up by album id and stays null until a save has been started for this
    // album.
    val progress = model.albumSaves.collectAsState().value[str(element, "id")]
    val running = progress?.running == true
    // A finished run that saved fewer tracks than the total counts as partial. For example, 7 of
    // 10 saved turns the button into a retry and colours the status as danger.
    val partial = progress != null && !progress.running && progress.saved < progress.total
    val id = str(element, "id")
    // Keyed on the album id, so a denial shown for one album is cleared when a different album is
    // displayed.
    var permissionDenied by remember(id) { mutableStateOf(false) }
    // When permission is granted the save starts at once. A denial only sets the flag that the
    // status line reports.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionDenied = !granted
        if (granted) model.saveMusicAlbum(element)
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The button is disabled while a save runs, so the same album cannot be started twice.
        OutlinedButton(onClick = {
            // Before Android 10 writing to shared storage needs the legacy storage permission.
            val needsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
            if (needsPermission) permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else { permissionDenied = false; model.saveMusicAlbum(element) }
        }, modifier = Modifier.fillMaxWidth().testTag("music:save-album"), enabled = !running) {
            Text(fc(if (partial) "retry" else "music_save_album"))
        }
        // A permission denial takes priority over any progress. A null status means no text line
        // is drawn at all.
        val status = when {
            permissionDenied -> fc("music_album_save_permission")
            progress == null -> null
            progress.running -> stringResource(R.string.fa_music_saving_album, progress.saved, progress.total)
            partial -> stringResource(R.string.fa_music_album_save_partial, progress.saved, progress.total)
            else -> fc("music_album_saved")
        }
        // The polite live region lets screen readers announce the progress text as it changes.
        if (status != null) Text(status, color = if (partial || permissionDenied) P.danger else P.textSecondary, style = FcType.meta, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
    }
}

/**
 * One line of facts about a media item: year, rating and up to two genres.
 */
@Composable
internal fun MediaFacts(element: kotlinx.serialization.json.JsonElement, onDark: Boolean = false) {
    // Each part is null when missing or not positive, and the filter drops nulls and blanks so no
    // stray separators appear. For example, year 2019.0 gives "2019", rating 7.26 gives "★ 7.3",
    // and genres Drama, Crime, War give "Drama · Crime".
    val parts = listOf(
        num(element, "year")?.takeIf { it > 0 }?.toInt()?.toString(),
        num(element, "rating")?.takeIf { it > 0 }?.let { "★ %.1f".format(it) },
        (obj(element)["genres"] as? kotlinx.serialization.json.JsonArray)?.take(2)
            ?.mapNotNull { (it as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull }
            ?.joinToString(" · "),
    ).filter { !it.isNullOrBlank() }
    // When every part is missing, the joined string is empty and the Text renders blank.
    Text(parts.joinToString("  ·  "),
        color = if (onDark) Color.White.copy(alpha = 0.8f) else p.muted,
        style = FcType.meta, maxLines = 2)
}

/** A media card: a 2:3 poster (square when [tall]) over a tinted gradient, or the title when there is no poster. */
@Composable
internal fun MediaTile(model: AppViewModel, element: kotlinx.serialization.json.JsonElement, tall: Boolean = false, onClick: () -> Unit) {
    // The whole column is one click target, covering the poster, the title and the facts.
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        // The gradient stays visible behind a poster that does not fill the box and behind the
        // fallback title.
        Box(
            Modifier.fillMaxWidth().aspectRatio(if (tall) 1f else 2f / 3f)
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(p.panel2, p.accentOn.copy(alpha = 0.15f)))),
            contentAlignment = Alignment.Center
        ) {
            // The poster is preferred; the cover is used only when the poster is blank.
            val img = str(element, "poster").ifBlank { str(element, "cover") }
            // Only server paths starting with /api/ are loaded through mediaUrl. Any other value,
            // including a blank one, shows the title text in place of an image.
            if (img.startsWith("/api/")) {
                coil3.compose.AsyncImage(
                    model = mediaUrl(model.service, img),
                    contentDescription = str(element, "title"),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = androidx.compose.ui.layout.ContentScale.Crop
                )
            } else {
                Text(str(element, "title"),
                    modifier = Modifier.padding(18.dp), style = FcType.item)
            }
        }
        Text(str(element, "title"), style = FcType.item, maxLines = 2,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        MediaFacts(element)
    }
}

// Hero banner: backdrop image, gradient, eyebrow, title, facts and overview.
@Composable fun MediaHero(vm: AppViewModel, item: JsonElement, eyebrow: String, onClick: () -> Unit) {
    // The banner has a fixed height of 360 dp and the whole area is clickable.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp).height(360.dp)
            .clip(RoundedCornerShape(30.dp)).background(P.panel2).clickable(onClick = onClick)
    ) {
        // Prefer the backdrop; fall back to the poster when it is blank
        val art = str(item, "backdrop").ifBlank { str(item, "poster") }
        // The image has no content description because the title is drawn as text over it.
        if (art.startsWith("/api/")) AsyncImage(mediaUrl(vm.service, art), null,
            Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // This overlay fades from transparent to near-opaque dark at the bottom, so the white text
        // stays readable on any backdrop.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
            listOf(Color.Transparent, Color(0xFF07101C).copy(alpha = 0.96f)))))
        Column(Modifier.align(Alignment.BottomStart).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(eyebrow.uppercase(), color = Color.White.copy(alpha = 0.75f), style = FcType.label)
            Text(str(item, "title"), color = Color.White, fontSize = 32.sp,
                fontFamily = PlexSans, fontWeight = FontWeight.Medium, maxLines = 2)
            // onDark switches the facts to translucent white, matching the other banner text.
            MediaFacts(item, true)
            Text(str(item, "overview"), color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 3,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Library screen for one kind, either movie or TV. It holds the search, filter and sort state,
 * loads data, and picks a layout. Selecting a title calls open with a source label and the title's
 * element.
 */
@Composable
fun FamLibrary(vm: AppViewModel, kind: String, open: (String, JsonElement) -> Unit) {
    // query holds the raw typed text and search holds its debounced, trimmed copy. Both reset when
    // kind changes because they are remembered by kind.
    var query by remember(kind) { mutableStateOf("") }
    // The state objects are kept, not just the values, so buildLibraryGrid can read and change
    // search and discover itself.
    val searchState = remember(kind) { mutableStateOf("") }
    var search by searchState
    val discoverState = remember(kind) { mutableStateOf(false) }
    var discover by discoverState
    // These are not keyed by kind, so reload, watchlist and sort settings carry over when kind
    // changes in the same composition.
    var reloadKey by remember { mutableIntStateOf(0) }
    var watchlist by remember { mutableStateOf(false) }
    var sort by remember { mutableStateOf("name") }
    // Debounce typing before the query becomes the active search.
    LaunchedEffect(query) { delay(350); search = query.trim() }
    // Outside discover the key uses "library", so typing does not change it. Discover with at
    // least two characters calls the discover endpoint. Discover with a shorter search falls back
    // to the catalog.
    val catalog = remote(Triple(kind, if (discover) search else "library", reloadKey)) {
        vm.service.requestJson("GET", if (discover && search.length >= 2) "/api/media/discover?kind=$kind&q=${enc(search)}" else "/api/media/catalog")
    }
    // The viewing state supplies progress, watched and watchlist flags per id, and it is keyed
    // only on reloadKey.
    val state = remote(reloadKey) { vm.service.requestJson("GET", "/api/media/state") }
    // Outside discover, rows are kept only if their type matches the kind and their title contains
    // the search, ignoring case. For example, movie with "star" keeps Movie rows whose title
    // contains "Star". Discover results skip both checks. Watchlist also requires a state row with
    // the same id and the watchlist flag set.
    val items = rows(catalog.value).filter { val t = str(it, "type"); val d = discover && search.length >= 2; (d || t == if (kind == "movie") "Movie" else "Series") && (d || search.isEmpty() || str(it, "title").contains(search, true)) && (!watchlist || rows(state.value).any { s -> str(s, "id") == str(it, "id") && flag(s, "watchlist") }) }
    Column(Modifier.fillMaxSize()) {
        PageHeading(fc(if (kind == "movie") "movies" else "tv"), fc(if (kind == "movie") "movie_sub" else "tv_sub"))
        SearchField(query, { query = it }, fc("search_all"))
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 22.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(!discover, { discover = false }, label = { Text(fc("all")) })
            // Turning the watchlist on or off always leaves discover mode.
            FilterChip(watchlist, { watchlist = !watchlist; discover = false }, label = { Text(fc("watchlist")) })
            // Discover stays disabled until the debounced search has at least two characters, and
            // entering it clears the watchlist filter.
            FilterChip(discover, { if (search.length >= 2) { discover = true; watchlist = false } }, label = { Text(fc("discover")) }, enabled = search.length >= 2)
        }
        when {
            // Retry increments reloadKey, which is part of both load keys.
            catalog.loading || catalog.error != null -> BusyOrError(catalog) { reloadKey++ }
            items.isEmpty() -> Box(Modifier.fillMaxSize().padding(26.dp), Alignment.Center) { Text(fc("no_media"), color = P.textSecondary) }
            else -> {
                val media = LocalFamStyle.current.mediaLayout
                // The streaming layout is used only when neither discovering nor searching. In
                // every other case the list or grid layout is shown.
                if (media == "streaming" && !discover && search.isEmpty()) {
                    // In-progress titles are state rows with a positive position that are not
                    // watched, kept in state order. Ids with no matching catalog row are dropped.
                    val active = rows(state.value).filter { num(it, "positionSeconds") > 0 && !flag(it, "watched") }.mapNotNull { s -> items.firstOrNull { m -> str(m, "id") == str(s, "id") } }
                    // Genres are collected in catalog order, with duplicates removed, and capped
                    // at eight.
                    val cats = items.flatMap { rows(it, "genres").mapNotNull { g -> (g as? JsonPrimitive)?.contentOrNull } }.distinct().take(8)
                    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(24.dp)) {
                        buildStreamingContent(active, cats, vm, items, open, this)
                    }
                } else if (media == "list" && !discover) {
                    // The list layout: sort chips over the titles, by name or newest first; a
                    // title opens from the library.
                    LazyColumn(contentPadding = PaddingValues(top = 12.dp, bottom = 24.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                        // Newest first compares addedDate as text. The builder reports a sort chip
                        // by passing JsonNull with "name" or "new" as the source, and any other
                        // item opens normally.
                        buildLibraryColumn(if (sort == "new") items.sortedByDescending { str(it, "addedDate") } else items.sortedBy { str(it, "title") }, emptyList(), vm, listOf("name", "new")) { item, source -> if (item == JsonNull) sort = source else open(source, item) }
                    }
                } else {
                // Adaptive cells fit as many columns as allow each one at least 135 dp.
                LazyVerticalGrid(GridCells.Adaptive(135.dp), contentPadding = PaddingValues(start = 22.dp, end = 22.dp, top = 22.dp, bottom = 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The hero heads the grid while neither discovering nor searching; a cell opens
                    // its title from the library, or a discover result as its kind.
                    buildLibraryGrid(media, items, discoverState, searchState, vm, { item, source -> open(source, item) }, search)
                }
                }
            }
        }
    }
}

/**
 * Adds the streaming rows in this order: resume shelf, hero, recent shelf, genre rail, then one
 * shelf per matching genre.
 */
private fun buildStreamingContent(active: List<JsonElement>, cats: List<String>, vm: AppViewModel, items: List<JsonElement>, open: (String, JsonElement) -> Unit, scope: androidx.compose.foundation.lazy.LazyListScope) {
            // The resume shelf appears only when something is in progress and shows up to ten
            // titles.
            if (active.isNotEmpty()) scope.item(content = ResumeShelfItem(vm, active.take(10), open))
            scope.item {
                // The hero features the first in-progress title, else the first catalog row, and
                // draws nothing when both lists are empty.
                val feature = active.firstOrNull() ?: items.firstOrNull()
                // The subtitle is the year plus the first genre, or the type when there is no
                // genre, skipping blanks and "0". For example, "2021" and "Drama, Thriller" give
                // "2021 • Drama". Watched titles show 100 percent progress, otherwise the fraction
                // times 100 is used, so 0.42 gives 42.
                if (feature != null) StreamingHero(str(feature, "title", "Media"), listOf(str(feature, "year"), str(feature, "genre").split(",").firstOrNull()?.takeIf { it.isNotBlank() } ?: str(feature, "type")).filter { it.isNotBlank() && it != "0" }.joinToString(" • ").ifBlank { "Family Cloud" }, if (flag(feature, "watched")) 100f else (num(feature, "progress") * 100).toFloat(), vm.mediaImage(feature, "backdrop", "backdrop", heroBackdropContext(vm.prefs.preferredBackdropContext(), "streaming")), if (active.isEmpty()) fc("top_pick") else fc("watch_now"), true, { open(str(feature, "type"), feature) })
            }
            // The recent shelf takes the first twelve catalog rows in catalog order, without any
            // date sort.
            scope.item(content = RecentShelfItem(vm, items.take(12), open))
            if (cats.isNotEmpty()) scope.item { StreamingRail(fc("trending_genres"), cats, RailIcon.Chip, ::streamingGenreStyle) }
            // Only genres with at least one matching item get a shelf.
            scope.items(cats.filter { category -> items.any { it.hasGenre(category) } }, key = { "genre:$it" }) { category ->
                GenreShelfItem(vm, category, items, open)(this)
            }
}

/*
 * Shows a title's detail page for a remote-driven TV interface. TvDetailScreen keeps one
 * FamTvDetailContent, built from shared state, for each selected id and invokes it; changing the
 * selected id builds a new one. TvDetail reads the item from the server again and shows its
 * heading. It then either lists play buttons or, for a series, hands off to TvEpisodes. TvEpisodes
 * narrows the catalogue to the series' episodes, groups them by season and keeps one
 * FocusRequester per season and per episode button, so focus can be put back after playback.
 * TvEpisodeCard draws one episode row; the flag each of its buttons reports on focus decides which
 * button focus returns to.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.ConcurrentHashMap

/** The title page of the selected id; FamTvDetailContent reads the shared state for it. */
@Composable
fun TvDetailScreen(
    api: FamilyCloudApi,
    detailKeys: MutableSet<String>,
    metadata: ConcurrentHashMap<String, JsonElement>,
    selected: MutableState<String?>,
    scope: CoroutineScope,
    playing: MutableState<Boolean>,
    states: MutableState<List<JsonElement>>,
    catalog: MutableState<List<JsonElement>>,
    opening: MutableState<Boolean>,
    openingJob: MutableState<Job?>,
) = remember(selected.value) { FamTvDetailContent(detailKeys, api, metadata, selected, scope, playing, states, catalog, opening, openingJob) }()

// The detail page's small actions, each the named piece beside it.
internal fun episodeFocusProperties(episodeKeys: List<String>, episodeFocus: Map<String, FocusRequester>): (FocusProperties) -> Unit =
    FamTvFocusDown(episodeKeys, episodeFocus)
internal fun seasonRestartAction(number: Int, selectedSeason: Int?, scope: CoroutineScope, season: androidx.compose.runtime.MutableIntState, lastEpisode: MutableState<String?>, restartFocus: MutableState<Boolean>, episodeList: androidx.compose.foundation.lazy.LazyListState): () -> Unit =
    SeasonSelectAction(number, selectedSeason, scope, season, lastEpisode, restartFocus, episodeList)
internal fun focusedEpisodeAction(id: String, focusedEpisode: MutableState<String>, lastEpisode: MutableState<String?>, restoreEpisodeFocus: MutableState<Boolean>): () -> Unit =
    EpisodeSelectAction(id, focusedEpisode, lastEpisode, restoreEpisodeFocus)
internal fun playEpisodeAction(stateById: Map<String?, JsonElement>, play: (JsonElement, Double) -> Unit, lastEpisode: MutableState<String?>, restartFocus: MutableState<Boolean>): (JsonElement, Double) -> Unit =
    EpisodePlayHandler(stateById, play, lastEpisode, restartFocus)
/** Whether "play from start" holds focus, so focus goes back to it after playback. */

/**
 * A title: its name, year and synopsis, then for a movie or an episode play (or resume and play
 * from start), for a series its seasons on a rail and the season's episodes below. The page is
 * read again from the server when it opens; onOpen(item, seconds) starts playback.
 */
@Composable
fun TvDetail(
    api: FamilyCloudApi,
    selectedKey: String,
    stateItems: List<JsonElement>,
    element: JsonElement?,
    isOpening: Boolean,
    onDetailChanged: (JsonElement) -> Unit,
    onBack: () -> Unit,
    onOpen: (JsonElement, Double) -> Unit,
) {
    // While this page is in composition, the system back key calls onBack instead of leaving the
    // screen.
    BackHandler(onBack = onBack)
    LaunchedEffect(selectedKey) {
        // The effect restarts, cancelling any request still running, whenever selectedKey changes.
        // A failed request is swallowed, so the page keeps the element it was given. Only a
        // successful response reaches onDetailChanged. The id passes through enc before it goes
        // into the path.
        runCatching { offMain { api.requestJson("GET", "/api/media/items/${enc(selectedKey)}") } }.onSuccess(onDetailChanged)
    }
    // If two state rows share an id, associateBy keeps the last one.
    val stateById: Map<String?, JsonElement> = stateItems.associateBy { str(it, "id") }
    // A position above zero switches the buttons below to resume plus play from start.
    val position = num(stateById[selectedKey], "positionSeconds")
    Column(Modifier.fillMaxSize().padding(56.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(str(element, "title"), color = Color.White, fontSize = 38.sp)
        val year = num(element, "year").toInt()
        // Example: year 2019 and genre Drama give "2019 · Drama". A year of zero or less and a
        // blank genre are both dropped, which leaves an empty line.
        Text(listOfNotNull(year.takeIf { it > 0 }?.toString(), str(element, "genre").ifBlank { null }).joinToString(" · "), color = Color.White, fontSize = 18.sp)
        Text(str(element, "overview").ifBlank { fc("tv_synopsis_missing") }, color = Color.White, fontSize = 18.sp, maxLines = 4)
        // The !! relies on a type of "Series" having been read from a non-null element.
        if (str(element, "type") == "Series") {
            TvEpisodes(api, element!!, stateById, isOpening, onOpen)
        } else if (element != null) Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Resume passes the saved position and takes the initial focus. With no position, the
            // play button below takes the initial focus instead, so exactly one button is
            // autofocused.
            if (position > 0) TvAction(fc("resume"), primary = true, autoFocus = true, semanticsTag = "tv-resume", onClick = { onOpen(element, position) })
            // With a saved position this button is labelled from start and is secondary. Either
            // way it starts at 0.0.
            TvAction(fc(if (position > 0) "tv_from_start" else "play"), primary = position <= 0, autoFocus = position <= 0, semanticsTag = "tv-play", onClick = { onOpen(element, 0.0) })
            // This button calls the same onBack as the system back key.
            TvAction(fc("tv_back"), onClick = onBack)
        }
    }
}

/**
 * A series' seasons and episodes, read from the catalogue. Up and down move through the episodes
 * (EpisodeKeyHandler), up from the first goes to the season rail, and focusing a season shows its
 * episodes. After playback focus returns to the episode (or its play-from-start) last opened.
 */
@Composable
private fun TvEpisodes(api: FamilyCloudApi, series: JsonElement, stateById: Map<String?, JsonElement>, opening: Boolean, onOpen: (JsonElement, Double) -> Unit) {
    val title = str(series, "title")
    val retry = remember { mutableIntStateOf(0) }
    // The key pairs the title with the retry counter. The retry button increments the counter,
    // which gives remote a new key.
    val loaded = remote(title to retry.intValue) {
        // Episodes are matched to the series by the seriesTitle string, not by an id.
        kotlinx.serialization.json.JsonArray(rows(api.requestJson("GET", "/api/media/catalog")).filter { str(it, "type") == "Episode" && str(it, "seriesTitle") == title })
    }
    val episodes = rows(loaded.value)
    // Example: episodes in seasons 2, 1 and 2 give the rail [1, 2].
    val seasons = episodes.map { num(it, "season").toInt() }.distinct().sorted()
    // The value -1 means no season has been chosen yet. rememberSaveable keeps the choice across
    // recreation.
    val season = rememberSaveable { mutableIntStateOf(-1) }
    // A stored season that is not in the list, such as -1, falls back to the lowest season. With
    // no episodes at all the result is null.
    val selectedSeason = seasons.firstOrNull { it == season.intValue } ?: seasons.firstOrNull()
    // The shown episodes are sorted by episode number.
    val shown = episodes.filter { num(it, "season").toInt() == selectedSeason }.sortedBy { num(it, "episode") }
    val episodeKeys = shown.map { str(it, "id") }
    // Each of these maps is rebuilt whenever its keys change, so a requester always belongs to an
    // item in the current list.
    val seasonFocus = remember(seasons) { seasons.associateWith { FocusRequester() } }
    val episodeFocus = remember(episodeKeys) { episodeKeys.associateWith { FocusRequester() } }
    val episodeRestartFocus = remember(episodeKeys) { episodeKeys.associateWith { FocusRequester() } }
    val focusedEpisode = rememberSaveable { mutableStateOf("") }
    val lastEpisode = rememberSaveable { mutableStateOf<String?>(null) }
    // This starts true so that the focus effect below also runs on first show.
    val restoreEpisodeFocus = rememberSaveable { mutableStateOf(true) }
    val restartFocus = rememberSaveable { mutableStateOf(false) }
    val movingEpisodeFocus = remember { mutableStateOf<Job?>(null) }
    val episodeList = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Back from playback (or on first show) focus goes to the episode last opened, else the season.
    LaunchedEffect(episodeKeys, selectedSeason) {
        // The effect reruns when the episode list or the season changes.
        if (!restoreEpisodeFocus.value || selectedSeason == null) return@LaunchedEffect
        val last = lastEpisode.value?.takeIf { it in episodeKeys }
        runCatching {
            // getValue throws for a missing key, and requestFocus throws when its requester is not
            // yet attached. runCatching drops both cases, leaving focus where it was.
            if (last != null) (if (restartFocus.value) episodeRestartFocus else episodeFocus).getValue(last).requestFocus()
            else seasonFocus.getValue(selectedSeason).requestFocus()
        }
    }
    when {
        // An error takes precedence over everything else. The loading text appears only while
        // there are no episodes yet, so a reload keeps the old list on screen.
        loaded.error != null -> Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(fc("tv_episode_load_error"), color = Color.White, fontSize = 18.sp)
            TvAction(fc("tv_detail_retry"), autoFocus = true, onClick = { retry.intValue = retry.intValue + 1 })
        }
        loaded.loading && episodes.isEmpty() -> Text(fc("tv_episode_loading"), color = Color.White, fontSize = 18.sp)
        else -> {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(seasons.size) { index ->
                    SeasonItemContent(index, seasons, selectedSeason, seasonFocus, episodeKeys, episodeFocus, season, lastEpisode, restartFocus, scope, episodeList)
                }
            }
            // Generics are erased at runtime, so this cast only changes the static type of the
            // map.
            @Suppress("UNCHECKED_CAST")
            LazyColumn(
                Modifier.fillMaxWidth().onKeyEvent(EpisodeKeyHandler(episodeKeys, seasonFocus as Map<Int?, FocusRequester>, selectedSeason, episodeFocus, scope, focusedEpisode, movingEpisodeFocus, episodeList)),
                state = episodeList,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying items by id lets the lazy list keep each row's state when the list is
                // reordered or changes.
                items(shown.size, key = { str(shown[it], "id") }) { index ->
                    EpisodeItemContent(index, shown, api, stateById, opening, episodeFocus, episodeRestartFocus, focusedEpisode, lastEpisode, restoreEpisodeFocus, restartFocus, onOpen)
                }
            }
        }
    }
}

/**
 * One episode: its code and name, and the button that plays it (resuming when it has a
 * position); an episode in progress also offers play from start.
 */
@Composable
fun TvEpisodeCard(
    api: FamilyCloudApi,
    episode: JsonElement,
    episodeState: JsonElement?,
    opening: Boolean,
    launchRequester: FocusRequester,
    restartRequester: FocusRequester,
    onFocused: () -> Unit,
    onRestartFocused: (Boolean) -> Unit,
    onSelect: (JsonElement, Double) -> Unit,
) {
    // A watched episode ignores any stored position, so it plays from 0 and shows the plain play
    // label.
    val position = if (flag(episodeState, "watched")) 0.0 else num(episodeState, "positionSeconds")
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(TvPanel).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The localized pattern receives the season and the episode as integers.
        val code = fc(context, "tv_episode_code").format(num(episode, "season").toInt(), num(episode, "episode").toInt())
        TvAction(
            "$code  ${str(episode, "title")}  ·  ${fc(if (position > 0) "tv_resume_episode" else "tv_play_episode")}",
            semanticsTag = "tv-episode:${str(episode, "id")}",
            focusRequester = launchRequester,
            onFocused = { onFocused(); onRestartFocused(false) },
            onClick = { if (!opening) onSelect(episode, position) },
        )
        // The from-start button exists only when there is a position to resume from.
        if (position > 0) {
            TvAction(
                fc("tv_from_start"),
                compact = true,
                focusRequester = restartRequester,
                onFocused = { onRestartFocused(true) },
                onClick = { if (!opening) onSelect(episode, 0.0) },
            )
        }
    }
}

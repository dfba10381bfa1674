/*
 * Wraps Compose state reads and writes in small extension functions and builds the media detail
 * lazy list from one JSON item. buildDetailItems adds its sections in a fixed order: hero,
 * actions, overview, an extra section for episodes only, the season's episode list, then directors
 * and cast. Each section reads the same item element. The caller's state holders, such as season
 * expansion, the TMDB id and the queue flag, are passed on to the action and extra sections.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Small readers and writers for Compose state used by the media detail screen, plus the
// builder that adds the detail sections and the directors, cast and item list to a lazy column.

private fun MutableIntState.readIntState(): Int = intValue

internal fun MutableState<String>.readStringState(): String = value

internal fun MutableState<Boolean>.readFlagState(): Boolean = value

/**
 * Assigning value notifies Compose, so composables that read this state recompose.
 */
internal fun MutableState<Boolean>.writeFlagState(value: Boolean) {
    this.value = value
}

internal fun MutableState<Boolean>.readFlagStateB(): Boolean = value

internal fun MutableState<Boolean>.writeFlagStateB(value: Boolean) {
    this.value = value
}

internal fun LazyListScope.buildDetailItems(
    isEpisode: Boolean,
    seasonRemote: Remote,
    item: JsonElement?,
    vm: AppViewModel,
    onEpisodePlay: (JsonObject) -> Unit,
    scope: CoroutineScope,
    serverId: String,
    seasonExpanded: MutableState<Boolean>,
    onSeasonPlay: (JsonElement) -> Unit,
    ctx: Context,
    parent: JsonElement?,
    tmdbId: MutableState<String>,
    imdbId: String,
    addToQueue: MutableState<Boolean>,
) {
    item {
        // A null item still adds this list slot but draws nothing in it; the overview slot below
        // works the same way.
        item?.let { with(MediaDetailHeroItem(vm, it, false)) { invoke() } }
    }
    item {
        detailActionsSection(isEpisode, item, onEpisodePlay, scope, vm, serverId, seasonExpanded, onSeasonPlay, ctx, parent, tmdbId)
    }
    item {
        item?.let { with(MediaDetailOverview(it)) { invoke() } }
    }
    if (isEpisode) {
        item {
            detailExtraSection(scope, vm, item, imdbId, serverId, onSeasonPlay, ctx, addToQueue, tmdbId)
        }
    }
    // The heading and the tiles appear together, and only when the season remote yields at least
    // one row.
    rows(seasonRemote.value).takeIf { it.isNotEmpty() }?.let { eps ->
        item {
            Text("Episodes", fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp))
        }
        // Each tile's key comes from its id field, and Compose lazy lists reject duplicate keys,
        // so ids must be unique within the season. Rows that are not JSON objects reach MediaTile
        // as null.
        items(eps, key = { raw -> str(raw, "id") }) { raw ->
            MediaTile(raw as? JsonObject, onEpisodePlay, onLongPress = { vm.showContextMenu(it) })
        }
    }
    // Director / cast lists; only plain string entries count as director names.
    val directors = rows(item, "directors").mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    if (directors.isNotEmpty()) {
        item { DirectorsLine(directors)(this) }
    }
    if (rows(item, "cast").isNotEmpty()) {
        // JsonNull stands in for a missing item, so CastItem always receives a non-null element.
        item { CastItem(item ?: JsonNull)(this) }
    }
}

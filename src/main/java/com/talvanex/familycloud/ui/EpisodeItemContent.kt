/*
 * Renders one episode entry of a lazy list as a TvEpisodeCard and connects its focus requesters
 * and callbacks to shared MutableState. A focus event runs the action built by
 * focusedEpisodeAction from the id and the focus states. Restart-button focus goes to
 * RestartFocusSetter. A selection goes through playEpisodeAction together with stateById and play.
 * Each action is built anew at every event, not once per composition.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

@Composable
internal fun LazyItemScope.EpisodeItemContent(
    index: Int,
    items: List<Any?>,
    api: FamilyCloudApi,
    stateById: Map<String?, JsonElement>,
    opening: Boolean,
    episodeFocus: Map<String, FocusRequester>,
    episodeRestartFocus: Map<String, FocusRequester>,
    focusedEpisode: MutableState<String>,
    lastEpisode: MutableState<String?>,
    restoreEpisodeFocus: MutableState<Boolean>,
    restartFocus: MutableState<Boolean>,
    play: (JsonElement, Double) -> Unit
) {
    // The item at index must be a JsonElement; any other type throws ClassCastException.
    val episode = items[index] as JsonElement
    val id = episode.str("id")
    // Null when stateById has no entry for this id, and the card then receives null as
    // episodeState.
    val episodeState = stateById[id]
    // getValue throws NoSuchElementException unless both focus maps hold a requester for this id.
    TvEpisodeCard(
        api = api,
        episode = episode,
        episodeState = episodeState,
        opening = opening,
        launchRequester = episodeFocus.getValue(id),
        restartRequester = episodeRestartFocus.getValue(id),
        onFocused = {
            focusedEpisodeAction(id, focusedEpisode, lastEpisode, restoreEpisodeFocus).invoke()
        },
        onRestartFocused = RestartFocusSetter(restartFocus),
        onSelect = { first, second ->
            playEpisodeAction(stateById, play, lastEpisode, restartFocus)(first, second)
        }
    )
}

/*
 * Draws one season button in a lazy list of season numbers and highlights the one equal to
 * selectedSeason. Its focus properties come from episodeFocusProperties, built from the episode
 * keys and their requesters. Focusing the button runs the action from seasonRestartAction. That
 * action receives this season, the selection, the coroutine scope, the season and last-episode
 * state, the restart flag and the episode list state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SeasonItemContent(
    index: Int,
    items: List<Int>,
    selectedSeason: Int?,
    seasonFocus: Map<Int, FocusRequester>,
    episodeKeys: List<String>,
    episodeFocus: Map<String, FocusRequester>,
    season: MutableIntState,
    lastEpisode: MutableState<String?>,
    restartFocus: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    episodeList: LazyListState
) {
    // The season number sets the label, the semantics tag and the seasonFocus lookup, which throws
    // NoSuchElementException if the map lacks it.
    val value = items[index]
    TvAction(
        text = "${fc("tv_season")} $value",
        highlighted = value == selectedSeason,
        modifier = Modifier
            .focusProperties {
                // Builds the property lambda from the current keys and requesters and applies it
                // to this FocusProperties receiver.
                episodeFocusProperties(episodeKeys, episodeFocus)(this)
            },
        semanticsTag = "tv-season:$value",
        focusRequester = seasonFocus.getValue(value),
        onFocused = {
            seasonRestartAction(
                value,
                selectedSeason,
                coroutineScope,
                season,
                lastEpisode,
                restartFocus,
                episodeList
            ).invoke()
        }
    )
}

package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Handles the season select action by switching the selected season and resetting scroll.
 *
 * @property number Season number to select.
 * @property selectedSeason Currently selected season number.
 * @property scope Coroutine scope used for scrolling.
 * @property season Mutable state for season number.
 * @property lastEpisode Mutable state for last episode reference.
 * @property restartFocus Mutable state for focus restart flag.
 * @property episodeList Episode list scroll state.
 */
internal class SeasonSelectAction(
    private val number: Int,
    private val selectedSeason: Int?,
    private val scope: CoroutineScope,
    private val season: MutableIntState,
    private val lastEpisode: MutableState<String?>,
    private val restartFocus: MutableState<Boolean>,
    private val episodeList: LazyListState
) : () -> Unit {

    /**
     * Executes the season select action.
     */
    override fun invoke() {
        // Only react when the season actually changes.
        if (selectedSeason == null || number != selectedSeason) {
            // A null selected season always counts as a change, so the first pick is applied even
            // with nothing selected yet.
            season.intValue = number
            // Forget the remembered episode of the previous season.
            lastEpisode.value = null
            // A new season starts with the restart flag cleared, whatever its earlier value.
            restartFocus.value = false
            // Reset the episode list to the top.
            scope.launch {
                // scrollToItem suspends, so it runs in scope. The state writes above are made
                // before the scroll finishes.
                episodeList.scrollToItem(0)
            }
        }
    }
}

package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

/**
 * Handles the episode select action by updating focus and memory state.
 *
 * @property episodeId Episode identifier to focus.
 * @property focusedEpisode Mutable state for the focused episode.
 * @property lastEpisode Mutable state for the last episode.
 * @property restoreEpisodeFocus Mutable state for episode restore focus.
 */
internal class EpisodeSelectAction(
    private val episodeId: String,
    private val focusedEpisode: MutableState<String>,
    private val lastEpisode: MutableState<String?>,
    private val restoreEpisodeFocus: MutableState<Boolean>
) : () -> Unit {

    /**
     * Executes the episode select action.
     */
    override fun invoke() {
        // Selecting moves focus into the list and makes this the episode to remember.
        focusedEpisode.value = episodeId
        // Focused and remembered episode get the same id, so both point at the selected row.
        lastEpisode.value = episodeId
        // Every selection clears the restore flag, whatever its prior value.
        restoreEpisodeFocus.value = false
    }
}

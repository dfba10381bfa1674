package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles the episode key handler by managing focus movement between episode rows.
 *
 * @property episodeKeys Ordered list of episode keys.
 * @property seasonFocus Map from season number to focus requester.
 * @property selectedSeason Currently selected season number.
 * @property episodeFocus Map from episode key to focus requester.
 * @property scope Coroutine scope used for launching jobs.
 * @property focusedEpisode Mutable state for currently focused episode key.
 * @property movingEpisodeFocus Mutable state for holding the current focus job.
 * @property episodeList Episode list scroll state.
 */
internal class EpisodeKeyHandler(
    private val episodeKeys: List<String>,
    private val seasonFocus: Map<Int?, FocusRequester>,
    private val selectedSeason: Int?,
    private val episodeFocus: Map<String, FocusRequester>,
    private val scope: CoroutineScope,
    private val focusedEpisode: MutableState<String>,
    private val movingEpisodeFocus: MutableState<Job?>,
    private val episodeList: LazyListState
) : (KeyEvent) -> Boolean {

    /**
     * Processes a key event for episode navigation.
     *
     * @param event Key event to process.
     * @return True when the event was consumed.
     */
    override fun invoke(event: KeyEvent): Boolean {
        return handleKey(event)
    }

    /**
     * Handles the key event and moves focus to adjacent episodes.
     *
     * @param event Key event.
     * @return True when handled.
     */
    private fun handleKey(event: KeyEvent): Boolean {
        // Resolve movement direction from the key.
        val direction = when (event.key) {
            // Up moves to a lower index and Down to a higher one. Any other key is returned
            // unconsumed for other handlers.
            Key.DirectionUp -> -1
            Key.DirectionDown -> 1
            else -> return false
        }
        val visibleKeys = episodeKeys
        val currentKey = focusedEpisode.value
        val currentIndex = visibleKeys.indexOf(currentKey)
        // If the focused key is not in the list, the event passes on unconsumed.
        if (currentIndex < 0) {
            return false
        }
        // When already at the top, push focus to the season rail.
        if (currentIndex == 0 && direction < 0) {
            // Only KeyDown moves focus, but the matching KeyUp is consumed too, so it reaches no
            // other handler.
            if (event.type == KeyEventType.KeyDown) {
                seasonFocus[selectedSeason]?.requestFocus()
            }
            return true
        }
        // Start a new focus move only when no earlier one is still running.
        val nextIndex = currentIndex + direction
        // Down on the last row finds no target but still consumes the event, so focus stays put.
        if (event.type == KeyEventType.KeyDown && nextIndex in visibleKeys.indices) {
            val activeFocus = movingEpisodeFocus.value
            // Repeated keys arriving while a move is still running are dropped, so each finished
            // job moves exactly one row.
            if (activeFocus == null || !activeFocus.isActive) {
                // Capture the target focus requester before launching.
                val nextRequester = episodeFocus.getValue(visibleKeys[nextIndex])
                movingEpisodeFocus.value = scope.launch {
                    // Scroll first so the next row is measured before focus is requested.
                    val layout = episodeList.layoutInfo.visibleItemsInfo
                    // The list scrolls only when the target row is not laid out, so a row already
                    // on screen causes no jump.
                    val nearBottom = layout.any { it.index == nextIndex }
                    if (!nearBottom) {
                        episodeList.scrollToItem(nextIndex)
                    }
                    // Wait a frame for layout, then move focus to the next episode.
                    withFrameNanos { }
                    // The requester captured before launch is used even if the map changes while
                    // the job waits for the frame.
                    nextRequester.requestFocus()
                }
            }
        }
        // Once the current key is found, Up and Down are always consumed.
        return true
    }
}

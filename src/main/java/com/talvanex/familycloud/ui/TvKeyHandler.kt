/*
 * Drives D-pad focus across a four-column poster grid using index arithmetic. It finds the focused
 * item by id and computes a target index. It then either focuses the navigation or search
 * requester, or launches a coroutine that scrolls and focuses the target poster. The job is kept
 * in shared state so that moves are ignored until it finishes.
 */
package com.talvanex.familycloud.ui

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

internal class TvKeyHandler(
    private val items: List<JsonElement>,
    private val navFocus: FocusRequester,
    private val tab: String,
    private val searchFocus: FocusRequester,
    private val focusScope: CoroutineScope,
    private val movingFocus: MutableState<Job?>,
    private val focused: MutableState<JsonElement?>,
    private val grid: LazyGridState,
    private val posterFocus: Map<String, FocusRequester>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val event = keyEvent.nativeKeyEvent
        val code = event.keyCode
        if (code in listOf(AndroidKeyEvent.KEYCODE_DPAD_LEFT, AndroidKeyEvent.KEYCODE_DPAD_RIGHT, AndroidKeyEvent.KEYCODE_DPAD_UP, AndroidKeyEvent.KEYCODE_DPAD_DOWN)) {
            if (keyEvent.type == KeyEventType.KeyDown) {
                // While a scroll-and-focus job is still running, new presses are dropped, not
                // queued.
                val active = movingFocus.value?.isActive == true
                if (!active) {
                    val focusedId = focused.value?.let { str(it, "id") }
                    // This is -1 when nothing is focused or the id is missing, and then the key is
                    // swallowed.
                    val current = items.indexOfFirst { str(it, "id") == focusedId }
                    if (current >= 0) {
                        // The grid has 4 columns; -1 means leave the grid to the left
                        val next =
                            when (code) {
                                AndroidKeyEvent.KEYCODE_DPAD_LEFT -> if (current % 4 == 0) -1 else current - 1
                                // Right stops at the last column and at the list end; with 10
                                // items, current 9 gives 10, which is clamped to 9, so there is no
                                // move.
                                AndroidKeyEvent.KEYCODE_DPAD_RIGHT -> if (current % 4 == 3) current else (current + 1).coerceAtMost(items.lastIndex)
                                // Up stays on the top row. Down stays on the last row and
                                // otherwise clamps: with 10 items, current 6 gives 10, which is
                                // clamped to 9.
                                AndroidKeyEvent.KEYCODE_DPAD_UP -> if (current >= 4) current - 4 else current
                                else -> if (current / 4 >= items.lastIndex / 4) current else (current + 4).coerceAtMost(items.lastIndex)
                            }
                        when {
                            next < 0 -> navFocus.requestFocus()
                            // On the search tab, Up from the top row goes to the search field,
                            // since next would equal current.
                            code == AndroidKeyEvent.KEYCODE_DPAD_UP && current < 4 && tab == "search" -> searchFocus.requestFocus()
                            // At an edge next equals current and nothing happens.
                            next != current -> movingFocus.value = focusScope.launch { scrollToTvItem(grid, next, posterFocus, items) }
                        }
                    }
                }
            }
            // Arrow keys are consumed even on key-up or when there is no move.
            return true
        }
        // Other keys are left for other handlers.
        return false
    }
}

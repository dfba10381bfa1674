/*
 * Renders one cell of a poster grid by index and hands everything to TvPoster. It looks up the
 * item, picks its focus requesters, and wraps its focus and open callbacks. The callbacks are
 * remembered per item, so the same action objects are reused across recompositions.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.talvanex.familycloud.core.FamilyCloudApi
import kotlinx.serialization.json.JsonElement

internal class ItemsIndexedContent(
    private val items: List<JsonElement>,
    private val api: FamilyCloudApi,
    private val posterFocus: Map<String, FocusRequester>,
    private val navFocus: FocusRequester,
    private val gridEntry: FocusRequester,
    private val focused: MutableState<JsonElement?>,
    private val open: (String) -> Unit,
    private val entryIndex: State<Int>,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        val item = items[index]
        // Null when the item's id has no entry in the map.
        val requester = posterFocus[str(item, "id")]
        // With four columns, indices 0, 4, 8 and so on send left moves to the navigation
        // requester.
        val left = if (index % 4 == 0) navFocus else FocusRequester.Default
        // Only the cell at entryIndex gets gridEntry; for example, entryIndex 0 gives it to the
        // first poster.
        val grid = if (index == entryIndex.value) gridEntry else null
        val focus = remember(focused, item) { FocusItemAction(item, focused) }
        val openItem = remember(open, item) { OpenItemAction(open, item) }
        TvPoster(
            api,
            item,
            requester,
            left,
            grid,
            focus,
            openItem,
        )
    }
}

package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.serialization.json.JsonElement

internal suspend fun scrollToTvItem(grid: LazyGridState, to: Int, posterFocus: Map<String, FocusRequester>, items: List<JsonElement>) {
    // Scroll only when the target is off screen; a visible poster just takes focus without the
    // grid moving.
    if (grid.layoutInfo.visibleItemsInfo.none { it.index == to }) grid.scrollToItem(to)
    // Wait one frame so the poster is composed before it takes focus
    withFrameNanos { }
    posterFocus[str(items[to], "id")]?.requestFocus()
}

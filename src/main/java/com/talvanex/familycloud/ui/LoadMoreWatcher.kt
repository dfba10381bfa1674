/*
 * Turns grid scrolling into page requests. When the last visible item nears the end, it sets
 * loading and bumps the counter that loadPhotoPage reads.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.serialization.json.JsonElement

internal suspend fun watchLoadMore(
    search: JsonElement?,
    cursorState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    gridState: LazyGridState,
    moreState: MutableIntState
) {
    // Does not watch when no cursor remains, a load or error is pending, or a search is shown.
    if (cursorState.value.isBlank() || loadingState.value || errorState.value != null || search != null) return
    snapshotFlow {
        val layout = gridState.layoutInfo
        // With 50 items this turns true once index 40 is visible, and an empty grid never triggers
        // it.
        layout.totalItemsCount > 0 && (layout.visibleItemsInfo.lastOrNull()?.index ?: -1) >= layout.totalItemsCount - 10
    }.collect { nearEnd -> if (nearEnd && !loadingState.value) { loadingState.value = true; moreState.intValue++ } }
}

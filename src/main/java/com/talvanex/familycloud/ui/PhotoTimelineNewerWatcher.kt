/*
 * Watches the grid layout and reports when the user nears the end. A snapshot flow maps the layout
 * to true once the last visible index is within ten of the total item count. Each value goes to a
 * PhotoTimelineNewerCollector, which may load more rows.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal suspend fun watchNewerPhotos(
    error: MutableState<String?>,
    gridState: LazyGridState,
    all: MutableState<List<JsonElement>>,
    galleryUrl: String,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    newer: MutableState<String?>,
    next: MutableState<String>,
    currentKey: State<String>,
    vm: AppViewModel,
    workspaceKey: String,
    newerError: MutableState<Boolean>
) {
    // The error is checked only once at the start, so an error set later does not stop collection.
    if (error.value != null) return
    snapshotFlow {
        val layout = gridState.layoutInfo
        // With 100 items this turns true once index 90 is visible; with no visible items, -1 keeps
        // it false.
        layout.totalItemsCount > 0 && (layout.visibleItemsInfo.lastOrNull()?.index ?: -1) >= layout.totalItemsCount - 10
    }.collect(
        PhotoTimelineNewerCollector(all, galleryUrl, scope, loading, newer, next, currentKey, vm, workspaceKey, newerError, error)
    )
}

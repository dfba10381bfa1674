package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonElement

internal suspend fun scrollToReturnPhoto(
    onCollection: (List<JsonElement>) -> Unit,
    vm: AppViewModel,
    items: List<JsonElement>,
    grouped: Map<String, List<JsonElement>>,
    gridState: LazyGridState,
    monthHeaderSize: Int,
    newer: String?,
) {
    onCollection(items)
    // Bring the photo the user came back from into view, unless it is already visible.
    val targetId = vm.returnPhotoId ?: return
    if (items.none { it.str("id") == targetId }) return
    // Suspends until the grid has laid out items, so the visibility check below sees a real
    // layout.
    val listed = snapshotFlow { gridState.layoutInfo.visibleItemsInfo }
        .first { it.isNotEmpty() }
    if (listed.any { it.key == targetId }) { vm.returnPhotoId = null; return }
    // The "load newer" row, when shown, takes the first grid index.
    var index = if (newer != null) 1 else 0
    for (group in grouped.values) {
        val i = group.indexOfFirst { it.str("id") == targetId }
        if (i >= 0) { gridState.scrollToItem(index + monthHeaderSize + i); break }
        // Each group takes its header slots plus one index per photo: with newer shown, one header
        // slot and five photos, the second group starts at 7.
        index += monthHeaderSize + group.size
    }
    // Cleared whether or not a matching index was found, so the scroll is attempted once.
    vm.returnPhotoId = null
}

/*
 * For the timeline URL only, raises a shared counter every 15 seconds until the scope stops, so
 * observers can reload photo assets.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun refreshPhotoAssets(scope: CoroutineScope, url: String, gridState: LazyGridState, currentSelection: State<Set<String>>, refreshTick: MutableIntState) {
    if (url != "/api/photos/timeline") return

    while (scope.isActive) {
        delay(15_000)
        // A tick counts only when the grid is idle at the top with nothing selected; otherwise the
        // loop waits another 15 seconds.
        if (!gridState.isScrollInProgress && gridState.firstVisibleItemIndex == 0 && currentSelection.value.isEmpty()) {
            refreshTick.intValue = refreshTick.intValue + 1
        }
    }
}

/*
 * Lets a downward drag at the top of a lazy grid ask for earlier items without taking any scroll,
 * so the grid still scrolls as usual.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

internal class GridPrependScrollConnection(
    val gridState: LazyGridState,
    val requestEarlier: State<() -> Unit>,
) : NestedScrollConnection {
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
        // A user drag downwards near the top of the grid asks for earlier items.
        if (source == NestedScrollSource.UserInput && available.y > 0f &&
            gridState.firstVisibleItemIndex <= 1
        ) {
            // This runs once for each qualifying scroll event, so a single drag can call it many
            // times.
            requestEarlier.value()
        }
        return Offset.Zero
    }
}

/*
 * Grid cell whose button pages by changing shared counters: revision is incremented while load
 * reports an error, and otherwise offset grows by 100, so 200 becomes 300.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

private class LoadMoreItem(
    private val load: Remote,
    private val offset: MutableIntState,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke(grid: LazyGridItemScope) {
        TextButton(remember(load, offset) {
            {
                // A failed load is retried; otherwise the next page is requested
                if (load.error != null) revision.intValue++
                else offset.intValue += 100
            }
        }) { Text(load.error ?: fc("load_more")) }
    }
}

/*
 * Draws the tile for one index of items. A tap opens that item under kind while discover is true,
 * and under "library" otherwise.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class FamLibraryItemContent(
    private val items: List<JsonElement>,
    private val vm: AppViewModel,
    private val open: (String, JsonElement) -> Unit,
    private val discover: MutableState<Boolean>,
    private val kind: String,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val item = items[index]
        // discover.value is read inside the tap lambda, so it takes the value at tap time.
        MediaTile(vm, item) { open(if (discover.value) kind else "library", item) }
    }
}

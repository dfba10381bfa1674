/*
 * Draws one shelf entry: invoke picks the JSON entry at the given index, shows it as a MediaTile
 * 142 dp wide, and passes that entry to open when it is tapped.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

// Item content of the media shelf row: one fixed-width tile per entry.
class MediaShelfItem(
    private val items: List<JsonElement>,
    private val vm: AppViewModel,
    private val open: (JsonElement) -> Unit
) {
    @Composable fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this throws IndexOutOfBoundsException.
        val item = items[index]
        Box(Modifier.width(142.dp)) { MediaTile(vm, item) { open(item) } }
    }
}

/*
 * Draws a heading above a horizontally scrolling row of media tiles, where each tile's tap passes
 * its own item to onOpen.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

/** A titled, horizontally scrolling row of media tiles; tapping a tile opens that item. */
@Composable
internal fun MediaShelf(
    model: AppViewModel,
    title: String,
    items: List<JsonElement>,
    onOpen: (JsonElement) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(
            title,
            style = FcType.title,
            modifier = Modifier.padding(horizontal = 22.dp),
        )
        // Content padding, unlike modifier padding, lets tiles scroll under the edges while the
        // first and last tiles rest at the title's 22dp inset.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 22.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Keying by id keeps each tile's state with its item when the list changes, so ids
            // must be unique in the row, since Compose rejects duplicate keys.
            items(items, key = { it.str("id") }) { item ->
                MediaTile(model, item) { onOpen(item) }
            }
        }
    }
}

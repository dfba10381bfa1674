/*
 * Renders the element at index inside a Panel, handing its body to ItemPanelContent; an index
 * outside items throws.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

@Composable
private fun LazyItemScope.ItemContent(index: Int, items: List<JsonElement>, context: Context) {
    val item = items[index]
    Panel { ItemPanelContent(item, context) }
}

package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/**
 * index must be within items; selected is handed on unchanged to the selected-item panel.
 */
@Composable
private fun LazyItemScope.ItemContentWithSelection(
    index: Int,
    items: List<JsonElement>,
    context: Context,
    selected: MutableState<*>
) {
    val item = items[index]
    Panel {
        SelectedItemPanelContent(item, context, selected)
    }
}

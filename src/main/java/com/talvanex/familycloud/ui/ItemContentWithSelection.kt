package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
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

/** One item in its panel: its name and where it is, marked while it is the selected one. */
@Composable
internal fun SelectedItemPanelContent(item: JsonElement, context: Context, selected: MutableState<*>) {
    Text(str(item, "name"), style = FcType.item, color = if (selected.value == item) P.accentOn else P.text)
    Text(str(item, "path").ifBlank { fc(context, "files") }, style = FcType.meta, color = P.textSecondary)
}

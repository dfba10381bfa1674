package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

/**
 * Plain string rows in `items`: render their content as a line in the danger colour.
 */
internal class PrimitiveTextItem(
    private val items: List<JsonElement>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val r = items[i]
        // jsonPrimitive throws on objects and arrays, so only primitive rows may reach this item.
        Text(r.jsonPrimitive.content, color = p.danger)
    }
}

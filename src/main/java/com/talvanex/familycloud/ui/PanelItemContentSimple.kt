/*
 * Draws one lazy-list row as a Panel holding a Text with the item's "name" field; the item at the
 * index must be a JsonElement, or the cast throws.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

class PanelItemContentSimple(
    private val items: List<*>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items.get(index) as JsonElement
        Panel {
            Text(
                text = "${item.str("name")}"
            )
        }
    }
}

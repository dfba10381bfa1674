/*
 * Shows a titled panel that lists the item's cast, one line per person, with name and role joined
 * by a middle dot.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

internal class CastItem(
    private val item: JsonElement
) {
    @Composable
    operator fun invoke(item1: LazyItemScope) {
        Panel(Modifier.padding(horizontal = 22.dp)) {
            Text(fc("cast"), style = FcType.title)
            // Only the first 12 cast rows are shown; fewer rows simply give fewer lines.
            rows(item, "cast").take(12).forEach { person ->
                Text(
                    "${str(person, "name")} · ${str(person, "role")}",
                    color = p.textSecondary,
                    style = FcType.body
                )
            }
        }
    }
}

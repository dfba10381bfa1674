/*
 * Renders the overview panel of a media detail list, in order: a heading, the item's overview
 * text, its facts from MediaFacts, and a studio line that appears only when that field is not
 * blank.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

internal class MediaDetailOverview(
    private val item: JsonElement
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Panel(Modifier.padding(horizontal = 22.dp)) {
            Text(fc("overview"), style = FcType.title)
            Text(str(item, "overview"), color = P.textSecondary, style = FcType.body)
            MediaFacts(item)
            if (str(item, "studio").isNotBlank()) Text(str(item, "studio"), color = P.muted, style = FcType.meta)
        }
    }
}

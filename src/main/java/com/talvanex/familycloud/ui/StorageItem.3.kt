/*
 * Renders a clickable storage summary card inside a lazy list item. The header shows used and free
 * byte counts read from the "storage" object of data and formatted by vm.formatSize. The body
 * draws a treemap from the "byKind" children in map.value when there are any, and otherwise a
 * used-over-total progress bar. Clicking the card calls open with "storage_map".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Storage tile: byKind treemap, else a used-vs-total bar, then an open-map link. */
class StorageItem(private val data: JsonElement, private val open: (String) -> Unit, private val map: Remote, private val vm: AppViewModel) {
    @Composable fun invoke(item: LazyItemScope) {
        // A missing "storage" key falls back to JsonNull, so the num lookups below still run on a
        // value.
        val s = data.obj()["storage"] ?: JsonNull
        // remember(open) keeps one click lambda across recompositions until open changes.
        Frost(Modifier.fillMaxWidth().testTag("hub:storage"), onClick = remember(open) { { open("storage_map") } }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Kicker("\u25A6 " + fc("hub_storage"), color = HubColor.storage, modifier = Modifier.weight(1f))
                Text(fc("hub_storage_figures").fill("used" to vm.formatSize(s.num("usedBytes").toLong()), "free" to vm.formatSize(s.num("freeBytes").toLong())).uppercase(), style = FcType.meta.copy(fontFamily = plexMono), color = p.textSecondary)
            }
            // The breakdown comes from map.value, not from data, so the treemap and the header
            // figures can come from different sources.
            val drive = map.value.obj()["byKind"] ?: JsonNull
            val children = drive.rows("children")
            if (children.isNotEmpty()) MiniTreemap(children, modifier = Modifier.fillMaxWidth().height(104.dp))
            else {
                // The progress is passed as a lambda. A totalBytes of 0 gives 0f instead of
                // dividing by zero.
                val used = remember(s) { { if (s.num("totalBytes") > 0) (s.num("usedBytes") / s.num("totalBytes")).toFloat() else 0f } }
                LinearProgressIndicator(used, Modifier.fillMaxWidth().height(8.dp), HubColor.storage, Color.Black.copy(alpha = 0.3f))
            }
            Text(fc("hub_open_map") + " \u203A", color = HubColor.info, style = FcType.item)
        }
    }
}

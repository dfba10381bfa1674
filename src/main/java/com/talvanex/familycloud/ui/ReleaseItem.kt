/*
 * Adds one panel per release to a lazy list, showing its title, indexer, quality, size and each
 * rejection text. The approve button is enabled only when the release's allowed flag is set.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

internal fun LazyListScope.ReleaseItem(items: List<JsonElement>, vm: AppViewModel, chosen: MutableState<JsonElement?>, error: MutableState<String?>) {
    items(items) { release ->
        Panel {
            Text(release.str("title"), style = FcType.item)
            Text("${release.str("indexer")} \u00b7 ${release.str("quality")} \u00b7 ${vm.formatSize(release.num("size").toLong())}")
            // Each rejection entry is read with jsonPrimitive, which throws if an entry is an
            // object or an array.
            release.rows("rejections").forEach { Text(it.jsonPrimitive.content, color = p.danger) }
            // Picking a release opens the confirmation and clears any earlier error
            Button(onClick = { chosen.value = release; error.value = null }, enabled = release.flag("allowed")) { Text(fc("approve_download")) }
        }
    }
}

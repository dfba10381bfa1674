/*
 * Returns a lazy-grid item lambda that renders the audio element at the given index as a media
 * tile, stores its id in the shared selection state on tap, and adds status captions from its
 * fields.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun FamAudioItem(
    items: List<JsonElement>,
    vm: AppViewModel,
    kind: String,
    selectedIdDelegate: MutableState<String?>,
): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    Column {
        // Tapping a tile selects it by its id.
        val onClick = remember(selectedIdDelegate, item) {
            { selectedIdDelegate.value = ((item as? JsonObject)?.get("id") as? JsonPrimitive)?.contentOrNull }
        }
        MediaTile(vm, item, kind == "music", onClick)
        // Indexing wins over waiting: the waiting caption needs a local item with totalTracks of
        // 0.0 and no indexing flag.
        if (flag(item, "indexing")) {
            Text(fc("audio_indexing"), color = P.textSecondary, style = FcType.meta)
        } else if (flag(item, "local") && num(item, "totalTracks") == 0.0) {
            Text(fc("audio_waiting"), color = P.textSecondary, style = FcType.meta)
        }
        // Checked separately, so the failure caption can appear alongside either caption above.
        if (num(item, "failedTracks") > 0) {
            Text(fc("audio_failed"), color = P.danger, style = FcType.meta)
        }
    }
}

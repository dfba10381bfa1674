/*
 * Draws one audio row in a lazy list. The element at the given index supplies a title and a
 * formatted duration. Tapping anywhere on the row runs a PlayTrackAction built from the scope,
 * view model, kind, detail and element. For the music kind, an Add button also runs an
 * AddTrackAction tied to the shared addTrackDelegate state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class FamAudioRowContent(
    private val items: List<JsonElement>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val kind: String,
    private val detail: Remote,
    private val addTrackDelegate: MutableState<JsonElement?>
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]

        // All five inputs are remember keys, so the click handler is rebuilt only when one of them
        // changes, not on every recomposition.
        val playTrack = remember(scope, vm, kind, detail, item) {
            PlayTrackAction(scope, vm, kind, detail, item)
        }

        // Clip comes before clickable so the tap ripple follows the 16dp rounded corners, and
        // padding comes after so the vertical space counts as part of the tap area.
        val modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable(onClick = playTrack).padding(vertical = 12.dp)

        Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(str(item, "title"), style = FcType.item)
                Text(duration(num(item, "durationSeconds")), color = P.muted, style = FcType.meta)
            }
            // Only music tracks can be added to a playlist
            if (kind == "music") {
                // Only item is a remember key, so the action keeps the addTrackDelegate it was
                // first built with until item changes.
                TextButton(remember(item) { AddTrackAction(item, addTrackDelegate) }) {
                    Text("Add")
                }
            }
        }
    }
}

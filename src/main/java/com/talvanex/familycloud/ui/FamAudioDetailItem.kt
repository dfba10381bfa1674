/*
 * Renders the header row of an audio detail list: a 140dp cover tile beside a weighted column with
 * artist, formatted duration, an optional play button and status notes. Playback runs on the
 * caller's coroutine scope, and the same progress value is passed to both the start call and the
 * button label.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
context(vm: AppViewModel)
fun LazyItemScope.FamAudioDetailItem(detail: Remote, kind: String, scope: CoroutineScope, progress: Remote) {
    val item = detail.value
    Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(140.dp), contentAlignment = Alignment.TopStart) { MediaTile(vm, item, kind == "music") {} }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(item.str("artist"), color = p.textSecondary, style = FcType.body)
            Text(duration(item.num("durationSeconds")), color = p.muted, style = FcType.meta)
            if (item.rows("tracks").isNotEmpty()) {
                // The button appears only when the item has tracks; launching on the given scope
                // lets startPlayback run as a coroutine outside composition.
                Button(onClick = { scope.launch { startPlayback(progress, item, vm, kind) }; Unit }) {
                    PlayButtonLabel(progress, kind, item)
                }
            }
            if (item.flag("indexing")) Text(fc("audio_indexing"), style = FcType.meta)
            // The three status notes are independent, so several can show at once; the waiting
            // note needs a local item whose totalTracks is exactly 0.
            if (item.flag("local") && item.num("totalTracks") == 0.0) Text(fc("audio_waiting"), style = FcType.meta)
            if (item.num("failedTracks") > 0) Text(fc("audio_failed"), color = p.danger, style = FcType.meta)
        }
    }
}

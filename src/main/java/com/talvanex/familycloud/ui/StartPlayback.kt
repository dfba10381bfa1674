package com.talvanex.familycloud.ui

import com.talvanex.familycloud.data.PlayerHub
import kotlinx.serialization.json.JsonElement

/// Resumes from the saved position when there is one, deriving the matching track from
/// the item's payload (falling back to its first track when progress has none).
suspend fun startPlayback(
    progress: Remote,
    item: JsonElement,
    vm: AppViewModel,
    kind: String,
) {
    // Only the first row matching both kind and item id is used.
    val saved = rows(progress.value).firstOrNull {
        str(it, "kind") == kind && str(it, "itemId") == str(item, "id")
    }
    val tracks = rows(item, "tracks")
    val track = tracks.firstOrNull { str(it, "id") == saved?.let { s -> str(s, "trackId") } }
        ?: tracks.firstOrNull()
    // With no tracks nothing plays; without saved progress the position is 0.0.
    track?.let { PlayerHub.play(vm.service, kind, item, it, saved?.let { s -> num(s, "positionSeconds") } ?: 0.0) }
}

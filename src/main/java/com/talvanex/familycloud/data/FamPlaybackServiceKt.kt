package com.talvanex.familycloud.data

import com.talvanex.familycloud.ui.rows
import com.talvanex.familycloud.ui.str
import kotlinx.serialization.json.JsonElement

/** Audio tracks listed under `audioTracks`; entries with a blank id are skipped. */
internal fun JsonElement.videoAudioTracks(): List<VideoAudioTrack> =
    rows("audioTracks").mapNotNull { element ->
        element.str("id").takeIf { it.isNotBlank() }?.let { VideoAudioTrack(it, element.str("label")) }
    }

package com.talvanex.familycloud.data

import com.talvanex.familycloud.ui.rows
import com.talvanex.familycloud.ui.str
import kotlinx.serialization.json.JsonElement

/** One audio track of a video's playback, as the track dialog lists it. */
data class VideoAudioTrack(val id: String, val label: String)

/** Audio tracks listed under `audioTracks`; entries with a blank id are skipped. */
internal fun JsonElement.videoAudioTracks(): List<VideoAudioTrack> =
    rows("audioTracks").mapNotNull { element ->
        element.str("id").takeIf { it.isNotBlank() }?.let { VideoAudioTrack(it, element.str("label")) }
    }

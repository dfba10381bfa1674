package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/** A track row's "Add": marks the track, which opens the sheet of playlists to add it to. */
internal class AddTrackAction(
    private val track: JsonElement,
    private val addTrack: MutableState<JsonElement?>,
) : () -> Unit {
    override fun invoke() { addTrack.value = track }
}

/*
 * A callback that marks a track as the one to add by storing it in addTrack for SaveTrackJob.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class SelectTrackAction(
    private val track: JsonElement,
    private val addTrack: MutableState<JsonElement?>,
) : () -> Unit {
    override fun invoke() {
        addTrack.value = track
    }
}

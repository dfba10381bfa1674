/*
 * Handles a tap on a photo. With an empty selection the photo opens through view. Otherwise the
 * photo's id is toggled in or out of the selected set.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private class PhotoClickAction(
    private val photo: JsonElement,
    private val view: (JsonElement) -> Unit,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val id = str(photo, "id")
        if (selected.value.isEmpty()) {
            view(photo)
        } else {
            // Removing the last selected id empties the set, so the next tap views the photo
            // again.
            selected.value = if (selected.value.contains(id)) selected.value - id
            else selected.value + id
        }
    }
}

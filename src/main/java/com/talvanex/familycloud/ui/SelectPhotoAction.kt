/*
 * On a select gesture, adds the photo's id to the selection unless family is true. Adding an id
 * that is already selected leaves the set unchanged.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private class SelectPhotoAction(
    private val photo: JsonElement,
    private val family: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (!family.value) selected.value = selected.value + str(photo, "id")
    }
}

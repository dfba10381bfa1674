/*
 * Click handler that stores the item's id string as the current selection in shared state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private class SelectTrackAction(private val item: JsonElement, private val selectedId: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedId.value = str(item, "id")
    }
}

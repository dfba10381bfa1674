/*
 * Callback object that, when invoked, stores its captured cloud photo JSON in the shared
 * deleteCloud state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private class DeleteCloudAction(private val photo: JsonElement, private val deleteCloud: MutableState<JsonElement?>) : () -> Unit {
    override fun invoke() {
        deleteCloud.value = this.photo
    }
}

/*
 * Callback object that, when invoked, sets the shared openCloud state to its captured cloud photo
 * JSON, overwriting any previous value.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private class OpenCloudAction(private val photo: JsonElement, private val openCloud: MutableState<JsonElement?>) : () -> Unit {
    override fun invoke() {
        openCloud.value = this.photo
    }
}

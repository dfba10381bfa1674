package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/** Marks the request as the one being managed. */
internal class SelectRequestSecond(
    private val request: JsonElement,
    private val managed: MutableState<JsonElement?>,
) : () -> Unit {
    /**
     * Overwrites whichever request was managed before; only the latest selection is kept.
     */
    override fun invoke() {
        managed.value = request
    }
}

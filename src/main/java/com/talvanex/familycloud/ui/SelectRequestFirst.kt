package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/** Marks the request as the one being managed. */
internal class SelectRequestFirst(
    private val request: JsonElement,
    private val managed: MutableState<JsonElement?>,
) : () -> Unit {
    /**
     * Replaces any previously managed request, so only one is managed at a time.
     */
    override fun invoke() {
        managed.value = request
    }
}

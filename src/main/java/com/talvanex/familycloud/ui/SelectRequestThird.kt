package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

/** Marks the request as the one being managed. */
internal class SelectRequestThird(
    private val request: JsonElement,
    private val managed: MutableState<JsonElement?>,
) : () -> Unit {
    /**
     * Each call replaces the managed request with this one, dropping any earlier selection.
     */
    override fun invoke() {
        managed.value = request
    }
}

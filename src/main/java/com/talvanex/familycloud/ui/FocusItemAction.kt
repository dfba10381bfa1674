/*
 * When invoked, writes its item into the shared focused state so readers see it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class FocusItemAction(private val item: JsonElement, private val focused: MutableState<JsonElement?>) : () -> Unit {
    override fun invoke() {
        focused.value = item
    }
}

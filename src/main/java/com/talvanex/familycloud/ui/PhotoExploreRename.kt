/*
 * Click handler that stores the whole element in the shared rename state, replacing any element
 * held before.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class PhotoExploreRename(
    private val element: JsonElement,
    private val rename: MutableState<JsonElement?>,
) : () -> Unit {
    override fun invoke() {
        rename.value = element
    }
}

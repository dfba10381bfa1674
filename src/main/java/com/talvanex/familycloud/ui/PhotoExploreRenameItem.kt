/*
 * Click handler that writes its element into the shared rename state, overwriting any earlier
 * value.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class PhotoExploreRenameItem(
    private val element: JsonElement,
    private val rename: MutableState<JsonElement?>,
) : () -> Unit {
    override fun invoke() {
        rename.value = element
    }
}

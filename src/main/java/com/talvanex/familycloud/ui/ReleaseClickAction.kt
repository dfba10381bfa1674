/*
 * Records a picked release in chosen and clears any earlier error text.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

private fun chooseRelease(release: JsonElement, chosen: MutableState<JsonElement?>, error: MutableState<String>) {
    chosen.value = release
    error.value = ""
}

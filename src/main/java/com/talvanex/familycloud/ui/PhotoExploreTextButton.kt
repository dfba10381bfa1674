/*
 * Cancel button that clears a shared element state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.serialization.json.JsonElement

internal class PhotoExploreTextButton(
    private val state: MutableState<JsonElement?>,
) {
    @Composable
    operator fun invoke() {
        // Setting null discards any held element, so the state stays empty until another click
        // stores one.
        TextButton(onClick = { state.value = null }) { Text(fc("common_cancel")) }
    }
}

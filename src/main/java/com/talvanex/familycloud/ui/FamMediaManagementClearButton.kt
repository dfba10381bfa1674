/*
 * Renders a text button that clears the shared selection by setting it to null.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

@Composable
fun LazyItemScope.FamMediaManagementClearButton(selected: MutableState<JsonElement?>) {
    // The click lambda is remembered, so recompositions reuse one instance.
    TextButton(remember { { selected.value = null }}) { Text(fc("managed_clear")) }
}

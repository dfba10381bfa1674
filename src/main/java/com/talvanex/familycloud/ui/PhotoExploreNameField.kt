/*
 * Single-line outlined text field bound to a shared string state and tagged for UI tests.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class PhotoExploreNameField(
    private val state: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Each edit writes straight to state, so every keystroke is visible to other readers of
        // the state.
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it },
            singleLine = true,
            modifier = Modifier.testTag("photos:person-name"),
        )
    }
}

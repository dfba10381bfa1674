/*
 * Renders a Cancel text button whose click sets the caller-owned albumPicker state to false; the
 * button keeps no state of its own.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class CloseAlbumPickerButton(private val albumPicker: MutableState<Boolean>) {
    @Composable
    fun Content() {
        TextButton(onClick = { albumPicker.value = false }) { Text("Cancel") }
    }
}

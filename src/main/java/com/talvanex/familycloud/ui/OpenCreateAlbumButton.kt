/*
 * Renders a Create album text button whose click sets the caller-owned albumPicker state to false
 * and then creating to true, both in one handler.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class OpenCreateAlbumButton(
    private val albumPicker: MutableState<Boolean>,
    private val creating: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        TextButton(onClick = { albumPicker.value = false; creating.value = true }) { Text("Create album") }
    }
}

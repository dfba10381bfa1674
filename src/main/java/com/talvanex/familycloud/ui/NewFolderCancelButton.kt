/*
 * Renders a Cancel button that hides the new-folder form, disabled while a request is busy so the
 * form cannot close mid-request.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class NewFolderCancelButton(private val busy: MutableState<Boolean>, private val newFolder: MutableState<Boolean>) {
    @Composable
    fun Content() {
        val enabled = !busy.value
        val onClick = remember { { newFolder.value = false } }
        TextButton(onClick = onClick, enabled = enabled) {
            Text("Cancel")
        }
    }
}

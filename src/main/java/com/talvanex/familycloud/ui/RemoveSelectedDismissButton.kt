/*
 * Draws the dismiss button of the remove-selected dialog; it sets the shared removeSelected flag
 * to false and leaves the selection untouched.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RemoveSelectedDismissButton(
    private val removeSelected: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { immichPhotoLibrarySetRemoveSelected(removeSelected, false) }) { RemoveSelectedDismissLabel() }
    }
}

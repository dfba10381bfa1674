/*
 * Draws the dismiss button of the delete-album dialog; it only sets the shared deleting flag to
 * false, closing the dialog without any request.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteAlbumDismissButton(
    private val deleting: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { immichPhotoLibrarySetDeleting(deleting, false) }) { DeleteAlbumDismissLabel() }
    }
}

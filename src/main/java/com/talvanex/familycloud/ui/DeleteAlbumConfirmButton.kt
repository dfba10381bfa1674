/*
 * Draws the confirm button of the delete-album dialog and, when pressed, passes a block to
 * ImmichPhotoLibraryAction along with the shared busy, notice, context and revision state. The
 * block deletes the current album on the server, then clears the album, closes the dialog and
 * bumps the revision.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DeleteAlbumConfirmButton(
    private val scope: CoroutineScope,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val vm: AppViewModel,
    private val album: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val deleting: MutableState<Boolean>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke() {
        // The button is disabled while busy is set, so it cannot be pressed again mid-request.
        val enabled = !immichPhotoLibraryBusy(busy)
        TextButton(onClick = {
            ImmichPhotoLibraryAction(scope, busy, notice, context, revision) {
                // An album must be selected; a null album throws at the !! before any request is
                // sent.
                vm.service.requestJson("DELETE", "/api/photos/albums/${enc(immichPhotoLibraryAlbum(album)!!)}")
                immichPhotoLibrarySetAlbum(album, null)
                immichPhotoLibrarySetDeleting(deleting, false)
                // For example, revision 3 becomes 4, so anything keyed on revision sees a change.
                immichPhotoLibrarySetRevision(revision, immichPhotoLibraryRevision(revision) + 1)
            }
        }, enabled = enabled) { DeleteAlbumConfirmLabel() }
    }
}

/*
 * Draws the confirm button of the remove-selected dialog and, when pressed, passes a block to
 * ImmichPhotoLibraryAction with the shared busy, notice, context and revision state. The block
 * posts the selected asset ids to the current album's remove endpoint, then empties the selection
 * and closes the dialog. Unlike album deletion, it does not bump the revision itself.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

internal class RemoveSelectedConfirmButton(
    private val scope: CoroutineScope,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val vm: AppViewModel,
    private val album: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
    private val removeSelected: MutableState<Boolean>,
    private val revision: MutableIntState
) {
    @Composable
    operator fun invoke() {
        val enabled = !immichPhotoLibraryBusy(busy)
        TextButton(onClick = {
            ImmichPhotoLibraryAction(scope, busy, notice, context, revision) {
                vm.service.requestJson(
                    "POST",
                    "/api/photos/albums/${enc(immichPhotoLibraryAlbum(album)!!)}/remove",
                    jb("assetIds" to JsonArray(immichPhotoLibrarySelection(selection).map { JsonPrimitive(it) })),
                )
                // These resets run only after requestJson returns, so if it throws, the selection
                // and dialog stay as they were.
                immichPhotoLibrarySetSelection(selection, emptySet())
                immichPhotoLibrarySetRemoveSelected(removeSelected, false)
            }
        }, enabled = enabled) { RemoveSelectedConfirmLabel() }
    }
}

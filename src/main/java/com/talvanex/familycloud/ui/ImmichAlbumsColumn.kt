/*
 * Shows BusyOrError while the album Remote loads or fails, and otherwise one button per editable
 * album. A pressed button runs ImmichPhotoLibraryAction with a block that POSTs the selected asset
 * ids to that album, then closes the picker, clears the selection and posts a notice. The caller
 * owns the picker, selection, busy and revision states.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

internal class ImmichAlbumsColumn(
    private val albums: Remote,
    private val revision: MutableIntState,
    private val scope: CoroutineScope,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val vm: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val selection: MutableState<Set<String>>,
    private val albumPicker: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Column {
            if (albums.loading || albums.error != null) {
                // The retry callback raises revision by one, for example from 3 to 4.
                BusyOrError(albums) { revision.intValue = revision.intValue + 1 }
                return@Column
            }
            // Only albums the user may edit are offered.
            rows(albums.value).filter { flag(it, "canEdit") }.forEach { album ->
                val openAlbumActions = remember(scope, notice, context, vm, album) {
                    {
                        ImmichPhotoLibraryAction(scope, busy, notice, context, revision) {
                            val path = "/api/photos/albums/" + enc(str(album, "id")) + "/items"
                            // Each selected id becomes one JsonPrimitive under assetIds, and an
                            // empty selection gives an empty array.
                            val payload = jb("assetIds" to JsonArray(selection.value.map { JsonPrimitive(it) }))
                            val result = vm.service.requestJson("POST", path, payload)
                            // These lines run only after requestJson returns, so a request that
                            // throws leaves the picker open and the selection intact.
                            albumPicker.value = false
                            selection.value = emptySet()
                            // A blank jobId picks photos_album_added, and any other value, such as
                            // "7", picks photos_copy_queued.
                            notice.invoke(fc(context, if (str(result, "jobId").isBlank()) "photos_album_added" else "photos_copy_queued"))
                        }
                    }
                }
                TextButton(enabled = !busy.value, onClick = openAlbumActions) { Text(str(album, "name")) }
            }
        }
    }
}

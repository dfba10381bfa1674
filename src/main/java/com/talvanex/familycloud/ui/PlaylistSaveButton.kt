/*
 * Renders the confirm button of the new-playlist dialog, which posts an empty playlist under the
 * typed name. The button is disabled while the name is blank, and a click launches the request in
 * the given scope inside offMain. Only on success are the dialog flag, the name field and the
 * revision counter updated; any exception goes to notice instead.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray

// File overview: Save button shown when creating a new playlist.
internal class PlaylistSaveButton(
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val playlistName: MutableState<String>,
    private val dialog: MutableState<Boolean>,
    private val revision: MutableIntState,
) {
    @Composable
    operator fun invoke() {
        // The blank check is re-read on each recomposition, so a name of only spaces keeps the
        // button off.
        TextButton(
            enabled = playlistName.value.isNotBlank(),
            onClick = {
                scope.launch {
                    try {
                        offMain {
                            vm.service.requestJson(
                                "POST",
                                "/api/audio/playlists",
                                jb("name" to playlistName.value, "tracks" to JsonArray(emptyList())),
                            )
                        }
                        // These three steps run only if the request returns without throwing, so a
                        // failed save leaves the dialog open and keeps the typed name for a retry.
                        dialog.value = false
                        playlistName.value = ""
                        // Bumping revision, say from 4 to 5, gives any code reading it a new
                        // value.
                        revision.intValue += 1
                    } catch (e: Exception) {
                        // The exception's own message is shown first; the "network_error" text is
                        // used only when that message is null.
                        notice(e.message ?: fc(context, "network_error"))
                    }
                }
            },
        ) { buttonContent() }
    }
}

/** The new-playlist dialog's confirm: the name typed is saved as a playlist. */
private val buttonContent: @Composable RowScope.() -> Unit = { Text(fc("done")) }

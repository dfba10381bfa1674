/*
 * Shows a confirmation dialog for moving a selection of photos to trash, sends each photo's id
 * with its trash version to the server, and reports the outcome. The confirm button appears only
 * while the selection still has the size it opened with, is non-empty, holds at most 200 items and
 * every item has a nonblank trashVersion. On a reply with moved ids, these are passed to the view
 * model, then the notice, then the moved callback, then dismiss. An empty reply or a thrown
 * exception sets an error shown in the dialog body instead. A busy flag blocks dismissal and both
 * buttons while a request runs.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

// Confirmation dialog: what moving to trash means, listing what is going and
// letting the user cancel.
@Composable
fun PhotoTrashDialog(
    vm: AppViewModel,
    photos: List<JsonElement>,
    notice: (String) -> Unit,
    dismiss: () -> Unit,
    moved: (Set<String>) -> Unit,
    /** The selection size the dialog opened with; if the list no longer has
     *  this size, trashing is refused.  */
    count: Int = photos.size,
) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Reset in the finally block, so a failed or empty reply re-enables the buttons and lets the
    // user retry or cancel.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The live selection must still have the size the user confirmed.
    val complete = photos.size == count
    // Example: three photos with count three, one having a blank trashVersion, gives false, so no
    // confirm button is shown and the body uses the protected text.
    val eligible =
        complete && photos.isNotEmpty() && photos.size <= 200 &&
            photos.all { str(it, "trashVersion").isNotBlank() }

    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        confirmButton = {
            if (eligible) {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // Only the first photo's photoApi flag is read, so the whole batch
                                // is sent under one source.
                                val source = if (flag(photos.first(), "photoApi")) "immich" else "gallery"
                                val body =
                                    jb(
                                        "source" to source,
                                        "items" to JsonArray(
                                            photos.map { p ->
                                                jb(
                                                    "id" to str(p, "id"),
                                                    "version" to str(p, "trashVersion"),
                                                )
                                            },
                                        ),
                                    )
                                val reply =
                                    offMain {
                                        vm.service.requestJson("POST", "/api/photos/trash", body)
                                    }
                                // A reply with no moved field, or one that is not an array, counts
                                // as nothing moved and leads to the error branch.
                                val movedIds =
                                    (obj(reply)["moved"] as? JsonArray ?: emptyList<JsonElement>())
                                        .map { it.jsonPrimitive.content }
                                        .toSet()
                                if (movedIds.isEmpty()) {
                                    // Nothing moved: show it as an error and
                                    // keep the dialog open.
                                    error = fc(ctx, "photos_trash_partial")
                                } else {
                                    // The view model is updated before the callbacks, so the
                                    // notice and moved callbacks run after the trashed ids are
                                    // applied there.
                                    vm.photosTrashed(movedIds)
                                    // Example: five photos sent and three ids returned gives the
                                    // partial message, yet the dialog still closes.
                                    notice(
                                        fc(
                                            ctx,
                                            if (movedIds.size == photos.size) "photos_trash_moved" else "photos_trash_partial",
                                        ),
                                    )
                                    moved(movedIds)
                                    dismiss()
                                }
                            } catch (e: Exception) {
                                // Cancellation is rethrown so that a cancelled coroutine ends
                                // quietly instead of showing up as an error message.
                                if (e is CancellationException) throw e
                                error = e.message ?: fc(ctx, "network_error")
                            } finally {
                                busy = false
                            }
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.testTag("photo:trash-confirm"),
                ) { Text(fc("photos_trash_confirm")) }
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss, enabled = !busy) { Text(fc("cancel")) }
        },
        title = { Text(fc("photos_trash_title")) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState()),
            ) {
                Text(
                    fc(
                        when {
                            // Checked first, so a changed selection is reported even when the
                            // remaining items would otherwise be eligible.
                            !complete -> "photos_trash_selection_changed"
                            eligible -> "photos_trash_note"
                            else -> "photos_trash_protected"
                        },
                    ),
                )
                // Every selected name is listed whatever the eligibility, inside a column capped
                // at 280dp that scrolls.
                for (p in photos) {
                    Text(str(p, "name"), style = FcType.meta)
                }
                error?.let { Text(it, color = p.danger) }
            }
        },
    )
}

/*
 * Shows a dialog that merges other photo people into one kept person. The user ticks up to 20
 * candidates in a scrollable list, each row showing a circular face thumbnail. Confirming posts
 * the chosen ids to the keeper's merge endpoint in a coroutine. While that request runs, `pending`
 * disables confirm, cancel, outside dismissal and every checkbox row. Afterwards `onMerged` is
 * told whether the response reported failed rows, or an error message appears under the list.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.talvanex.familycloud.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

@Composable
fun MergePhotoPeople(
    vm: AppViewModel,
    keeper: JsonElement,
    otherPeople: List<JsonElement>,
    dismiss: () -> Unit,
    onMerged: (Boolean) -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val keeperId = keeper.str("id")
    // Keyed on `keeperId`, so the selection starts empty again when a different keeper is passed
    // in, but survives recomposition for the same keeper.
    var sourceIds by remember(keeperId) { mutableStateOf(emptySet<String>()) }
    var pending by remember { mutableStateOf(false) }
    // Holds the last error text; only the failure branch below sets it.
    var message by remember { mutableStateOf<String?>(null) }

    // Back presses and outside taps are ignored while a merge is in flight, so the dialog cannot
    // close under a running request.
    AlertDialog(
        onDismissRequest = { if (!pending) dismiss() },
        confirmButton = {
            TextButton(
                enabled = !pending && sourceIds.isNotEmpty(),
                modifier = Modifier.testTag("photos:confirm-people-merge"),
                onClick = {
                    pending = true
                    scope.launch {
                        // The body is built from the selection at click time: selecting ids a and
                        // b sends {"sourceIds": ["a", "b"]}. The keeper id passes through `enc`
                        // before going into the path.
                        try {
                            val result = offMain {
                                vm.service.requestJson(
                                    "POST",
                                    "/api/photos/people/${enc(keeperId)}/merge",
                                    jb(
                                        "sourceIds" to JsonArray(sourceIds.map { JsonPrimitive(it) })
                                    )
                                )
                            }
                            // Passes true when the response's "failed" rows are non-empty, marking
                            // a partial merge, and false when none failed.
                            onMerged(result.rows("failed").isNotEmpty())
                        } catch (error: CancellationException) {
                            // Rethrown so that cancelling the scope ends the coroutine instead of
                            // being shown to the user as a failed merge.
                            throw error
                        } catch (error: Exception) {
                            // An exception without a message falls back to the localized network
                            // error text.
                            message = error.message ?: context.fc("network_error")
                        } finally {
                            // Runs on success, failure and cancellation alike, so the buttons and
                            // rows are enabled again in each case.
                            pending = false
                        }
                    }
                }
            ) { Text(fc("photos_merge_action")) }
        },
        dismissButton = {
            TextButton(enabled = !pending, onClick = dismiss) { Text(fc("action_cancel")) }
        },
        title = { Text(fc("photos_merge_title")) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MergeFaceThumbnail(vm, keeperId)
                    val keeperName = keeper.str("name").ifBlank { fc("photos_unnamed") }
                    Text(context.getString(R.string.fa_photos_merge_keep, keeperName), style = FcType.title)
                }
                Text(fc("photos_merge_help"), style = FcType.body)
                LazyColumn(modifier = Modifier.heightIn(max = 260.dp)) {
                    items(
                        items = otherPeople,
                        key = { it.str("id") }
                    ) { other ->
                        val otherId = other.str("id")
                        val selected = otherId in sourceIds
                        // Caps the selection at 20: once 20 are ticked, unticked rows disable, but
                        // ticked rows stay enabled so they can still be cleared. With 19 ticked,
                        // one more can still be added.
                        val enabled = !pending && (selected || sourceIds.size < 20)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("photos:merge-candidate:$otherId")
                                .toggleable(
                                    value = selected,
                                    enabled = enabled,
                                    role = Role.Checkbox
                                ) { checked ->
                                    sourceIds = if (checked) sourceIds + otherId else sourceIds - otherId
                                }
                                .padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            MergeFaceThumbnail(vm, otherId)
                            val name = other.str("name").ifBlank { fc("photos_unnamed") }
                            Text(name, modifier = Modifier.weight(1f))
                            // `onCheckedChange` is null, so taps go only to the row's `toggleable`
                            // and the box just mirrors `selected`, avoiding a second toggle.
                            Checkbox(checked = selected, onCheckedChange = null)
                        }
                    }
                }
                // Shown below the list, so the dialog stays open with the selection intact for
                // another try.
                message?.let { Text(it, color = p.danger) }
            }
        }
    )
}

/**
 * Loads the person's thumbnail through `mediaUrl` with the id encoded, cropped to a 48dp circle;
 * it has no content description because the name text beside it identifies the person.
 */
@Composable private fun MergeFaceThumbnail(vm: AppViewModel, personId: String) {
    AsyncImage(
        model = vm.service.mediaUrl("/api/photos/people/${enc(personId)}/thumbnail"),
        contentDescription = null,
        modifier = Modifier.size(48.dp).clip(CircleShape),
        contentScale = ContentScale.Crop
    )
}

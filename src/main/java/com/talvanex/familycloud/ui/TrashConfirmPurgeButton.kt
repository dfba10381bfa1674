/*
 * Draws the button that permanently deletes one trash entry. A tap sets busy, runs purgeTrashItem
 * through offMain in the given scope, clears purge, bumps revision and reports success through
 * notice. Any exception's message is reported instead.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

@Composable
fun TrashConfirmPurgeButton(
    scope: CoroutineScope,
    vm: AppViewModel,
    target: JsonElement,
    notice: (String) -> Unit,
    context: Context,
    busy: MutableState<Boolean>,
    purge: MutableState<JsonElement?>,
    revision: MutableIntState
) {
    TextButton(
        onClick = remember(scope, vm, target, notice, context) {
            {
                // Setting busy before the launch disables the button at once, so a second tap
                // cannot start another purge.
                busy.value = true
                scope.launch {
                    try {
                        offMain { purgeTrashItem(vm, target) }
                        purge.value = null
                        // Incrementing revision is the same reload signal that the trash header's
                        // reload button sends.
                        revision.intValue += 1
                        notice(fc(context, "storage_removed_permanently"))
                    } catch (e: Exception) {
                        // An exception without a message shows an empty notice.
                        notice(e.message ?: "")
                    } finally {
                        // busy is cleared whether or not the purge succeeded, so the button
                        // becomes usable again.
                        busy.value = false
                    }
                }
            }
        },
        modifier = Modifier.testTag("trash:confirm-purge"),
        enabled = !busy.value
    ) { Text(fc("storage_remove_permanently")) }
}

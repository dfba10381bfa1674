package com.talvanex.familycloud.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

@Composable
private fun QueueActions(scope: CoroutineScope, vm: AppViewModel, kind: String, item: JsonElement, action: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>) {
    // busy is set before the coroutine launches, so the button is disabled at once and a quick
    // second tap cannot start another action.
    TextButton(onClick = { busy.value = true; scope.launch { runQueueAction(vm, kind, item, action, message, busy) } }, enabled = !busy.value) { Icon(Icons.Filled.Refresh, "Queue action") }
}

/**
 * Sends the chosen action for one item of a service's queue, as FamQueueActions' confirm does: on
 * success the action clears and [message] says it was submitted; on failure [message] holds why.
 */
internal suspend fun runQueueAction(vm: AppViewModel, kind: String, item: JsonElement, action: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>) {
    busy.value = true
    try {
        offMain { vm.service.postDownloadAction(kind, str(item, "id"), action.value) }
        action.value = ""; message.value = fc(vm.getApplication<android.app.Application>(), "request_submitted")
    } catch (error: Exception) { message.value = error.message ?: "" } finally { busy.value = false }
}

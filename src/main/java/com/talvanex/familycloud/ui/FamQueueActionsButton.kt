package com.talvanex.familycloud.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

@Composable
private fun QueueActions(scope: CoroutineScope, vm: AppViewModel, kind: String, item: JsonElement, action: MutableState<String>, message: MutableState<String>, busy: MutableState<Boolean>) {
    // busy is set before the coroutine launches, so the button is disabled at once and a quick
    // second tap cannot start another action.
    TextButton(onClick = { busy.value = true; scope.launch { runQueueAction(vm, kind, item, action, message, busy) } }, enabled = !busy.value) { Icon(Icons.Filled.Refresh, "Queue action") }
}

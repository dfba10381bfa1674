/*
 * Lazy-list item that renders StorageActionStatus for one action JSON, wiring its stop callback to
 * stop and its dismiss callback to record the action's id in dismissedAction.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class StorageActionItem(
  private val vm: AppViewModel,
  private val action: JsonElement,
  private val actionActive: Boolean,
  private val scope: CoroutineScope,
  private val jobId: MutableState<String>,
  private val dismissedAction: MutableState<String?>,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val revision: MutableIntState,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // The active flag passed down is false whenever busy is set, even if actionActive is true.
    StorageActionStatus(
      vm,
      action,
      actionActive && !busy.value,
      { stop(scope, busy, error, vm, jobId, revision, false) },
      { dismissedAction.value = str(action, "id") },
    )
  }
}

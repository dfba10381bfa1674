package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * Asks the inventory job for the plan of [action] ("copy", "move" or "trash") and leaves its JSON
 * in [planJson] for the confirmation to show; nothing moves yet. With a [file] the plan covers that
 * one row, otherwise the job's current selection. Copy and move go to [destinationSpace].
 */
internal fun requestAction(
    focus: FocusManager, keyboard: SoftwareKeyboardController?, actionItems: MutableState<List<String>>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, vm: AppViewModel,
    jobId: MutableState<String>, planJson: MutableState<String?>, destinationSpace: MutableState<String>,
    destinationAction: MutableState<String?>, action: String, file: JsonElement? = null,
) {
    focus.clearFocus()
    keyboard?.hide()
    actionItems.value = listOfNotNull(file?.let { str(it, "id") })
    destinationAction.value = action
    busy.value = true
    error.value = null
    scope.launch {
        try {
            val space = destinationSpace.value.takeIf { action != "trash" && it.isNotEmpty() }
            planJson.value = withContext(Dispatchers.IO) { storageReviewRequest(vm, jobId, action, actionItems.value.ifEmpty { null }, space, null) }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            busy.value = false
        }
    }
}

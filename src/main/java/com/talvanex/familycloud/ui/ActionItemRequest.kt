package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * Turns a picked action name into a requestAction call for this file.
 */
private class ActionItemRequest(
  private val file: JsonElement,
  private val focus: FocusManager,
  private val keyboard: SoftwareKeyboardController?,
  private val actionItems: MutableState<List<String>>,
  private val scope: CoroutineScope,
  private val busy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val vm: AppViewModel,
  private val jobId: MutableState<String?>,
  private val planJson: MutableState<String?>,
  private val destinationSpace: MutableState<String>,
  private val destinationAction: MutableState<String?>,
) : (String) -> Unit {
  /**
   * The chosen name goes out with this row's file, along with the focus, keyboard, plan and
   * destination state requestAction receives.
   */
  override fun invoke(name: String) {
    requestAction(
      focus,
      keyboard,
      actionItems,
      scope,
      busy,
      error,
      vm,
      jobId,
      planJson,
      destinationSpace,
      destinationAction,
      name,
      file,
    )
  }
}

/**
 * Starts a storage action on the job's items ([file] alone when a row asks): "copy" and "move"
 * first ask where to (the destination picker shows while [destinationAction] is set, with no
 * space chosen yet); any other action asks the server for its review plan at once, which
 * [planJson] then holds for the review dialog. Nothing starts without a job.
 */
internal fun requestAction(
    focus: FocusManager, keyboard: SoftwareKeyboardController?, actionItems: MutableState<List<String>>,
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, vm: AppViewModel,
    jobId: State<String?>, planJson: MutableState<String?>, destinationSpace: MutableState<String>,
    destinationAction: MutableState<String?>, name: String, file: JsonElement? = null,
) {
    val job = jobId.value ?: return
    focus.clearFocus(force = true)
    keyboard?.hide()
    actionItems.value = listOfNotNull(file?.let { str(it, "id") })
    if (name == "copy" || name == "move") {
        destinationSpace.value = ""
        destinationAction.value = name
        return
    }
    busy.value = true; error.value = null
    scope.launch {
        try { planJson.value = offMain { storageReviewRequest(vm, mutableStateOf(job), name, actionItems.value.ifEmpty { null }, null, null) } }
        catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}

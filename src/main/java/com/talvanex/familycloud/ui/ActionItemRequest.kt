package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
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

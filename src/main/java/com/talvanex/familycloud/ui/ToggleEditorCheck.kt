package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

/** Adds or removes a person from the editors when their checkbox changes. */
private class ToggleEditorCheck(
  private val id: Long,
  private val editorsState: MutableState<List<Long>>
) : (Boolean) -> Unit {
  /**
   * Like recipient toggling but leaves the keyboard alone: checked appends id, unchecked removes
   * it.
   */
  override fun invoke(checked: Boolean) { editorsState.value = if (checked) editorsState.value + id else editorsState.value - id }
}

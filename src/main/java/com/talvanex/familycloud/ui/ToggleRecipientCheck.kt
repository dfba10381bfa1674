package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Adds or removes a person from the recipients when their checkbox changes. */
private class ToggleRecipientCheck(
  private val keyboard: SoftwareKeyboardController?,
  private val id: Long,
  private val recipientsState: MutableState<List<Long>>
) : (Boolean) -> Unit {
  /**
   * The keyboard is hidden before the list changes, as with row clicks.
   */
  override fun invoke(checked: Boolean) { keyboard?.hide()
    // The result follows the checkbox value, not current membership.
    recipientsState.value = if (checked) recipientsState.value + id else recipientsState.value - id }
}

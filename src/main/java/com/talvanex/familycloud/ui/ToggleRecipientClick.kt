package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Adds or removes a person from the recipients when their row is clicked. */
private class ToggleRecipientClick(
  private val keyboard: SoftwareKeyboardController?,
  private val id: Long,
  private val recipientsState: MutableState<List<Long>>
) : () -> Unit {
  override fun invoke() {
    // The keyboard may be null, in which case hiding is skipped.
    keyboard?.hide()
    // Each click flips membership: present ids are removed, absent ones appended.
    recipientsState.value =
      if (recipientsState.value.contains(id)) recipientsState.value - id
      else recipientsState.value + id
  }
}

/*
 * Opens a tapped file row by storing its JSON text in exactly one of three state holders: the
 * viewer, document editor or details one.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.serialization.json.JsonElement

private class FileClickAction(
  private val focus: FocusManager,
  private val keyboard: SoftwareKeyboardController?,
  private val file: JsonElement,
  private val filesMode: Boolean,
  private val viewingJson: MutableState<String?>,
  private val documentJson: MutableState<String?>,
  private val detailsJson: MutableState<String?>,
) : () -> Unit {
  /**
   * The checks run in order, so a photo or video goes to the viewer even when it is writable and
   * filesMode is on, while a writable file with filesMode off lands in details.
   */
  override fun invoke() {
    focus.clearFocus()
    keyboard?.hide()
    // Media opens in the viewer, writable files in the document editor, the rest in details.
    if (listOf("photos", "videos").contains(str(file, "category"))) {
      viewingJson.value = file.toString()
    } else if (filesMode && flag(file, "writable")) {
      documentJson.value = file.toString()
    } else {
      detailsJson.value = file.toString()
    }
  }
}

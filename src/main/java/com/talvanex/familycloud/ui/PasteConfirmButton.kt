/*
 * Shows a single confirm button whose label depends on moving, though its action is always the
 * same call.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun PasteConfirmButton(
        vm: AppViewModel,
        moving: Boolean,
        dialogState: MutableState<String>,
) {
  TextButton({
    // Clears the dialog key before pasting, with true always passed.
    dialogState.value = ""
    vm.pasteFiles(true)
  }) { Text(fc(if (moving) "files_move_here" else "file_paste_confirm")) }
}

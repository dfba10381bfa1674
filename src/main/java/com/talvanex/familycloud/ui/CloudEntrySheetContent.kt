/*
 * Builds the bottom-sheet body for one file or folder entry. Every button first or last sets
 * sheetState to null, closing the sheet, and then either calls the view model directly, hands a
 * FileView to the view callback, or writes shared state (selected names, edit name, dialog key,
 * info text) that the caller owns. The readOnly flag swaps the details button and the rename, move
 * and trash actions for a single copy action.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry

/** Sheet content for a single cloud entry: details, open, device actions for
 * files, and rename/move/trash. Read-only views offer a copy instead. */
@Composable
internal fun ColumnScope.CloudEntrySheetContent(
        vm: AppViewModel,
        entry: FileEntry,
        files: FilesState,
        readOnly: Boolean,
        view: (FileView) -> Unit,
        notice: (String) -> Unit,
        selectedState: MutableState<Set<String>>,
        editNameState: MutableState<String>,
        dialogState: MutableState<String>,
        sheetState: MutableState<FileEntry?>,
        infoState: MutableState<String>,
) {
  Column(
          Modifier.padding(26.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.Start,
  ) {
    Text(entry.name, style = FcType.title)
    Text(vm.describe(entry), style = FcType.meta, color = p.muted)
    // The details action exists only when the view is editable; it stores full(files, entry) in
    // infoState for the caller to show.
    if (!readOnly)
            FilledTonalButton(
                    onClick = {
                      infoState.value = full(files, entry)
                      sheetState.value = null
                    },
                    modifier = Modifier.fillMaxWidth().testTag("files:open-details"),
            ) {
              Text(fc("file_details"))
            }
    Button(
            {
              sheetState.value = null
              // Directories are opened through the view model, while files go to the view callback
              // as a FileView built from files.space and full(files, entry).
              if (entry.isDir) vm.open(entry) else view(FileView(entry, files.space, full(files, entry)))
            },
            Modifier.fillMaxWidth(),
    ) {
      Text(if (entry.isDir) fc("open") else fc("cloud_view"))
    }
    // Device actions and the copy note appear for files only, never for directories.
    if (!entry.isDir) {
      FileDeviceActions(FileView(entry, files.space, full(files, entry)), notice)
      Text(fc("file_copy_note"), style = FcType.meta, color = p.textSecondary)
    }
    if (readOnly)
            // Read-only views copy just this one entry by name, passing false as the second
            // argument.
            TextButton({
              vm.copyFiles(setOf(entry.name), false)
              sheetState.value = null
            }) { Text(fc("copy_to_library")) }
    else {
      TextButton({
        // Each edit action selects only this entry's name before choosing a dialog key, so the
        // dialog acts on one item.
        selectedState.value = setOf(entry.name)
        editNameState.value = entry.name
        dialogState.value = "rename"
        sheetState.value = null
      }) { Text(fc("files_rename")) }
      TextButton({
        selectedState.value = setOf(entry.name)
        // Move starts with an empty name field, while rename starts it filled with the current
        // name.
        editNameState.value = ""
        dialogState.value = "move"
        sheetState.value = null
      }) { Text(fc("files_move")) }
      TextButton({
        selectedState.value = setOf(entry.name)
        // Trash leaves editNameState unchanged.
        dialogState.value = "trash"
        sheetState.value = null
      }) { Text(fc("files_move_to_trash")) }
    }
  }
}

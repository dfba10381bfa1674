/*
 * Fills a dropdown menu with two items, and each one clears the shared tools string before doing
 * its own work. Upload then launches the document picker; the launcher's result type is a
 * List<Uri>. New folder clears edit, then sets dialog to "folder", so whatever shows that dialog
 * starts from an empty edit value.
 */
package com.talvanex.familycloud.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// CloudFilesBrowser: content of the upload / new folder dropdown menu.
internal class PickerMenuContent(
    private val picker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val tools: MutableState<String>,
    private val edit: MutableState<String>,
    private val dialog: MutableState<String>
) {
    @Composable
    fun invoke(scope: ColumnScope) {
        DropdownMenuItem(
            text = { UploadLabel() },
            onClick = {
                tools.value = ""
                picker.launch(arrayOf("*/*"))
            }
        )
        // If edit were not reset here, text left from an earlier use of edit would carry into the
        // folder dialog.
        DropdownMenuItem(
            text = { NewFolderLabel() },
            onClick = {
                tools.value = ""
                edit.value = ""
                dialog.value = "folder"
            }
        )
    }
}

/**
 * The label composables read their text from fc at composition time.
 */
@Composable internal fun UploadLabel() = Text(fc("upload"))

@Composable internal fun NewFolderLabel() = Text(fc("new_folder"))

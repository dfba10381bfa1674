/*
 * Confirm button for the device tab's folder dialog: it creates a folder or renames the entry held
 * in editingEntry. The click snapshots path, name and entry, closes the dialog, then does the disk
 * work in a coroutine; errors become notices, and listRevision is bumped either way.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.DeviceStorage
import com.talvanex.familycloud.files.childPath
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ---- Device tab ----

// Confirms the dialog: creates a new folder, or renames the entry being edited.
@Composable
internal fun DeviceFilesButton(
    path: MutableState<String>,
    scope: CoroutineScope,
    ctx: Context,
    postDeviceNotice: (String) -> Unit,
    newFolderName: MutableState<String>,
    pasteBusy: State<Boolean>,
    editingEntry: MutableState<FileEntry?>,
    showNewFolder: MutableState<Boolean>,
    listRevision: MutableIntState,
) {
    TextButton(
        enabled = newFolderName.value.isNotBlank() && !pasteBusy.value,
        onClick = {
            val entry = editingEntry.value
            val base = path.value
            val name = newFolderName.value
            showNewFolder.value = false
            editingEntry.value = null
            scope.launch {
                runCatching {
                    offMain {
                        if (entry == null) {
                            DeviceStorage.newFolder(ctx, base, name)
                        } else if (name != entry.name) {
                            // Reached only when the name differs; an unchanged name skips all disk
                            // work.
                            val original = DeviceStorage.file(ctx, childPath(base, entry.name))
                            val renamed = DeviceStorage.file(ctx, childPath(base, name))
                            // Rejects names with a slash, ".", or ".."; e.g. "a/b" throws
                            // IllegalStateException, whose message becomes the notice.
                            check(!name.contains('/') && name !in setOf(".", "..")) {
                                fc(ctx, "files_device_name_error")
                            }
                            val version = DeviceStorage.entry(original)
                            // Aborts if the entry's version on disk no longer matches the one
                            // captured when editing began.
                            check(version?.version == entry.version) {
                                fc(ctx, "file_changed")
                            }
                            // Runs only after both checks pass; without options, an existing
                            // target makes the move throw.
                            Files.move(original.toPath(), renamed.toPath())
                            // Media scans run for files only, on both the old and new paths.
                            if (!entry.isDir) {
                                DeviceStorage.scan(ctx, original)
                                DeviceStorage.scan(ctx, renamed)
                            }
                        }
                    }
                }.onFailure {
                    postDeviceNotice(it.message ?: fc(ctx, "file_unavailable"))
                }
                // Runs after success and failure alike, including the no-op rename.
                listRevision.intValue++
            }
        },
    ) { Text(fc("files_create")) }
}

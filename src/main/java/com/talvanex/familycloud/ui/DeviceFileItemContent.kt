/*
 * Renders the row for one index of the device file list: an optional selection checkbox, a
 * thumbnail, the name and a second text line, an optional cloud-copy marker, and an overflow menu.
 * The class holds Compose state objects passed in by its caller, including the selected names, the
 * current directory path, the open menu entry and the edit fields, so every row reads and writes
 * the same values. Tapping, long-pressing and the checkbox all go through toggleSelection or
 * openFile. The menu is handed to EntryMenuContent with the same state objects. Selection is
 * tracked by entry name, so two entries with an equal name toggle together.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.childPath

/**
 * Row content for one entry of the device file list.
 */
internal class DeviceFileItemContent(
    private val items: List<FileEntry>,
    private val selected: MutableState<Set<String>>,
    private val path: MutableState<String>,
    private val openFile: (FileEntry, String) -> Unit,
    private val vm: AppViewModel,
    private val verifiedCloudCopies: State<Map<String, String>>,
    private val menu: MutableState<FileEntry?>,
    private val pasteBusy: State<Boolean>,
    private val edit: MutableState<FileEntry?>,
    private val name: MutableState<String>
) {
    /**
     * Called once per lazy-list item. The index must lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val f = items[index]
        // Membership is checked by name alone, not by full path.
        val picked = f.name in selected.value
        val tileMod = Modifier
            .fillMaxWidth()
            .raisedSurface(RoundedCornerShape(16.dp), picked)
            .testTag("device:item:${f.name}")
        // A long press always toggles the entry. A plain click toggles it when it is already
        // picked and otherwise opens it, passing the directory read at click time rather than at
        // composition.
        Row(
            modifier = tileMod
                .combinedClickable(
                    onLongClick = {
                        toggleSelection(f)
                    },
                    onClick = {
                        if (picked) toggleSelection(f) else openFile(f, path.value)
                    }
                )
                .padding(start = 12.dp, top = 5.dp, end = 4.dp, bottom = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Checkboxes appear on every row once any entry is selected and disappear when the set
            // empties, so the first long press is what starts selection mode.
            if (selected.value.isNotEmpty()) {
                Checkbox(
                    checked = picked,
                    onCheckedChange = {
                        toggleSelection(f)
                    },
                    modifier = Modifier.size(32.dp)
                )
            }
            val fullPath = childPath(path.value, f.name)
            val modifier = Modifier.size(56.dp)
            // A tap on the thumbnail opens the entry with the current directory.
            DeviceFileThumbnail(
                f,
                fullPath,
                modifier.clickable {
                    openFile(
                        f,
                        path.value
                    )
                }
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = f.name,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = FcType.item
                )
                // Directories get a different second line from files, which pass their size
                // instead.
                Text(
                    text = if (f.isDir) fc("folder") else vm.formatSize(f.size),
                    color = p.textSecondary,
                    style = FcType.meta
                )
                // Marks entries whose cloud copy matches the local version
                val version = f.version
                // The blank check matters because a missing map key yields null, which would
                // otherwise equal a null version and mark an unversioned entry. The key is the
                // entry's full path from childPath, and the stored value must equal the version
                // string exactly.
                if (!version.isNullOrBlank() &&
                    verifiedCloudCopies.value[childPath(path.value, f.name)] == version
                ) {
                    Text(
                        text = fc("photo_backup_last_scan"),
                        color = p.accentOn,
                        style = FcType.meta
                    )
                }
            }
            Box {
                IconButton(
                    onClick = {
                        menu.value = f
                    }
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                // Only one menu can be open at a time because all rows share the menu state. It
                // opens for the row whose entry equals the stored one, and dismissing it clears
                // the state to null.
                DropdownMenu(
                    expanded = menu.value == f,
                    onDismissRequest = {
                        menu.value = null
                    }
                ) {
                    EntryMenuContent(
                        vm,
                        path,
                        selected,
                        f,
                        pasteBusy,
                        menu,
                        edit,
                        name
                    )
                }
            }
        }
    }

    /**
     * Builds a new set instead of mutating the current one, so the assignment changes the state
     * value and triggers recomposition. For example, {"a"} toggled with "b" becomes {"a","b"}, and
     * toggling "b" again gives back {"a"}.
     */
    private fun toggleSelection(f: FileEntry) {
        selected.value = if (f.name in selected.value) selected.value - f.name else selected.value + f.name
    }
}

package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.talvanex.familycloud.core.FileEntry

// Items of the per-entry dropdown menu: stage as copy, stage as move, rename.
@Composable
internal fun ColumnScope.EntryMenuContent(
    vm: AppViewModel,
    path: MutableState<String>,
    selected: MutableState<Set<String>>,
    entry: FileEntry,
    pasteBusy: State<Boolean>,
    menu: MutableState<FileEntry?>,
    edit: MutableState<FileEntry?>,
    name: MutableState<String>,
) {
    // Each item is disabled while a paste is running, so no new staging or rename starts
    // mid-paste.
    // The click object is kept across recompositions and rebuilt only when a checked input
    // changes.
    DropdownMenuItem(
        ComposableSingletonsDeviceFilesKt.copyLabel,
        remember(vm, path, selected, entry) { StageCopy(entry, vm, path, selected, menu) },
        enabled = isPasteBusy(pasteBusy).not(),
    )
    // Same inputs as the copy action, so both actions are rebuilt together.
    DropdownMenuItem(
        ComposableSingletonsDeviceFilesKt.moveLabel,
        remember(vm, path, selected, entry) { StageMove(entry, vm, path, selected, menu) },
        enabled = isPasteBusy(pasteBusy).not(),
    )
    // Only the entry is checked, so the action is rebuilt when the menu is shown for a
    // different entry.
    DropdownMenuItem(
        ComposableSingletonsDeviceFilesKt.renameLabel,
        remember(entry) { RenameEntry(entry, menu, edit, name) },
        enabled = isPasteBusy(pasteBusy).not(),
    )
}

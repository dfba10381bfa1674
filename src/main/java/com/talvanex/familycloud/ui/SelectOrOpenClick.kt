/*
 * Click handler for a file row that toggles selection while selection mode is on or anything is
 * selected, and otherwise opens directories or views files.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

import com.talvanex.familycloud.core.FileEntry

class SelectOrOpenClick(private val entry: FileEntry, private val vm: AppViewModel, private val view: (FileView) -> Unit, private val files: FilesState, private val selectionMode: MutableState<Boolean>, private val selected: MutableState<Set<String>>) : Function0<kotlin.Unit> {
	override fun invoke( ) {
        // A non-empty selection keeps taps toggling even after selection mode is switched off.
        if (selectionMode.value || selected.value.isNotEmpty()) {
            // Toggles the entry's membership in the selection
            selected.value = selected.value.toMutableSet().also { if (!it.add(entry.name)) it.remove(entry.name) }
        } else if (entry.isDir) {
            vm.open(entry)
        } else {
            view(FileView(entry, files.space, full(files, entry)))
        }
    }
}

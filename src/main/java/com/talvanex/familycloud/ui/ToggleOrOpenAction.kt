/*
 * Click handler with two modes. With selection mode off and nothing selected, it opens directories
 * or views files as OpenOrViewAction does. Otherwise it toggles the entry's name in the selected
 * set.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

internal class ToggleOrOpenAction(
    private val entry: FileEntry,
    private val vm: AppViewModel,
    private val view: Function1<FileView, Unit>,
    private val files: FilesState,
    private val selectionMode: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        if (!selectionMode.value && selected.value.isEmpty()) {
            if (entry.isDir) vm.open(entry)
            else view.invoke(FileView(entry, files.space, full(files, entry)))
        } else {
            val names = selected.value.toMutableSet()
            // add returns false when the name is already there, so tapping "a" in {"a"} gives {},
            // and tapping it in {} gives {"a"}.
            if (!names.add(entry.name)) {
                names.remove(entry.name)
            }
            selected.value = names
        }
    }
}

/*
 * Row tap handler that toggles this entry's selection while any selection exists, and otherwise
 * opens the entry.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

private class EntryRowClick(
    private val checked: Boolean,
    private val entry: FileEntry,
    private val selected: MutableState<Set<String>>,
    private val openFile: (String, FileEntry) -> Unit,
    private val path: MutableState<String>
) : () -> Unit {
    public override fun invoke() {
        if (!selectedNames(selected).isEmpty()) {
            // The checked flag captured at construction decides the direction: true removes the
            // name, false adds it.
            setSelectedNames(selected, if (checked) selectedNames(selected) - entry.name else selectedNames(selected) + entry.name)
        } else {
            openEntry(openFile, path, entry)
        }
    }
}

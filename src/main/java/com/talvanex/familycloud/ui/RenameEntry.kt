/*
 * Rename menu action that closes the entry menu, marks this entry as the one being edited, and
 * seeds the name field with its current name.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

internal class RenameEntry(
    private val entry: FileEntry,
    private val menu: MutableState<FileEntry?>,
    private val edit: MutableState<FileEntry?>,
    private val name: MutableState<String>
) : () -> Unit {
    public override fun invoke() {
        setMenuEntry(menu, null)
        setEditEntry(edit, entry)
        setNameText(name, entry.name)
    }
}

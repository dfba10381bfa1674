/*
 * Callback that opens the dropdown menu for this entry by storing it in the menu state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

private class ShowEntryMenu(
    private val entry: FileEntry,
    private val menu: MutableState<FileEntry?>
) : () -> Unit {
    public override fun invoke() {
        setMenuEntry(menu, entry)
    }
}

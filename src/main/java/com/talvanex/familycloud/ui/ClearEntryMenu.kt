/*
 * Callback that closes the per-entry menu by setting the menu state to null.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

private class ClearEntryMenu(
    private val menu: MutableState<FileEntry?>
) : () -> Unit {
    public override fun invoke() {
        setMenuEntry(menu, null)
    }
}

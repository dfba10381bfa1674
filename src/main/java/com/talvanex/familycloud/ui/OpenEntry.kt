/*
 * Callback that opens this entry through openEntry, passing along the openFile action and the
 * shared path state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

private class OpenEntry(
    private val entry: FileEntry,
    private val openFile: (String, FileEntry) -> Unit,
    private val path: MutableState<String>
) : () -> Unit {
    public override fun invoke() {
        openEntry(openFile, path, entry)
    }
}

/*
 * Callable that opens a folder by appending its name to the path: "" becomes "Docs", "a" becomes
 * "a/Docs".
 */
package com.talvanex.familycloud

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

internal class OpenEntryAction(
    private val entry: FileEntry,
    private val path: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        path.value = if (path.value.isEmpty()) entry.name else "${path.value}/${entry.name}"
    }
}

/*
 * Adds the entry's name to the selected set. Repeating it changes nothing, because a set keeps no
 * duplicates, so this never deselects.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

internal class SelectEntryAction(
    private val entry: FileEntry,
    private val selected: MutableState<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        val current = selected.value
        selected.value = current + entry.name
    }
}

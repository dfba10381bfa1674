/*
 * Callback that adds this entry's name to the selection; a name already selected leaves the set
 * unchanged.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

private class SelectEntry(
    private val entry: FileEntry,
    private val selected: MutableState<Set<String>>
) : () -> Unit {
    public override fun invoke() {
        setSelectedNames(selected, selectedNames(selected) + entry.name)
    }
}

/*
 * Checkbox callback that adds or removes this entry's name in the shared selection set.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

internal class CheckEntry(
    private val entry: FileEntry,
    private val selected: MutableState<Set<String>>
) : (Boolean) -> Unit {
    public override fun invoke(checked: Boolean) {
        // Set arithmetic makes a repeated check or uncheck a no-op.
        setSelectedNames(selected, if (checked) selectedNames(selected) + entry.name else selectedNames(selected) - entry.name)
    }
}

package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

internal class ToggleSelectionAction(
    private val entry: FileEntry,
    private val selected: MutableState<Set<String>>
) : Function0<Unit> {
    /**
     * Adds the name, or removes it if it is already selected.
     */
    override fun invoke() {
        val current = selected.value
        selected.value = if (entry.name in current) current - entry.name else current + entry.name
    }
}

package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

internal class ToggleSelectionAction(
    private val entry: FileEntry,
    private val selected: MutableState<Set<String>>
) : Function0<Unit> {
    /**
     * Only adds the name, so a second call leaves it selected.
     */
    override fun invoke() {
        val current = selected.value
        selected.value = current + entry.name
    }
}

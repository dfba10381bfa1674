/*
 * Adds the entry's name to the selected set on true and removes it on false, assigning a new set
 * each time.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

import com.talvanex.familycloud.core.FileEntry

class SelectionToggle(private val entry: FileEntry, private val selected: MutableState<Set<String>>) : Function1<Boolean, kotlin.Unit> {
	override fun invoke( it: Boolean ) {
        selected.value = if (it) selected.value + entry.name else selected.value - entry.name
    }
}

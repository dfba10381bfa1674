/*
 * Click handler that stores its entry in the shared sheet state, replacing any entry already
 * there.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState

import com.talvanex.familycloud.core.FileEntry

class SheetOpenClick(private val entry: FileEntry, private val sheet: MutableState<FileEntry?>) : Function0<kotlin.Unit> {
	override fun invoke( ) {
        sheet.value = entry
    }
}

/*
 * Wraps pasteHere as a no-argument callback. It passes the State holders themselves, not their
 * values, so pasteHere reads what they hold at click time.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class PasteHereAction(
    private val readOnly: Boolean,
    private val files: FilesState,
    private val vm: AppViewModel,
    private val clipboard: State<FileClipboard?>,
    private val dialog: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        pasteHere(readOnly, files, vm, clipboard, dialog)
    }
}

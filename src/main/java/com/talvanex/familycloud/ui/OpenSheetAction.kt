/*
 * Click handler that writes its entry into the shared sheet state, so composables reading that
 * state recompose.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry

internal class OpenSheetAction(
    private val entry: FileEntry,
    private val sheet: MutableState<FileEntry?>
) : Function0<Unit> {
    override fun invoke() {
        sheet.value = entry
    }
}

/*
 * A lazy-list item that shows the import header inside a panel, passing it the current title,
 * kind, files and view model, and writing each title edit back to the shared title state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FamAudioImportPanelItem(
    private val title: MutableState<String>,
    private val vm: AppViewModel,
    private val kind: String,
    private val files: MutableState<List<AudioImportFile>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Panel { ImportHeader(title.value, kind, files.value, vm) { title.value = it } }
    }
}

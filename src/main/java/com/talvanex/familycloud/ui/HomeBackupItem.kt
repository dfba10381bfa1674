/*
 * Shows the home backup card in a lazy list item, letting the user manage it only outside preview
 * mode, and opens the backup overlay by writing to the shared overlay state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState

import com.talvanex.familycloud.core.Me

class HomeBackupItem(
    private val me: Me,
    private val preview: Boolean,
    private val overlay: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The click lambda is remembered per overlay state, so recompositions reuse the same
        // action instead of building a new one.
        HomeBackup(
            me = me,
            canManage = !preview,
            onOpen = remember(overlay) {
                // Opens the backup overlay
                { overlay.value = "backup" }
            },
        )
    }
}

@Composable internal fun LazyItemScope.BackupItem(me: Me, preview: Boolean, overlay: MutableState<String>) =
    HomeBackupItem(me, preview, overlay)(this)

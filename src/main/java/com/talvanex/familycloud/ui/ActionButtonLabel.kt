/*
 * Renders the confirm-button text for a storage action; "copy" and "move" get their own labels,
 * and any other action falls back to the trash label.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class ActionButtonLabel(private val action: String) {
    @Composable
    operator fun RowScope.invoke() {
        Text(fc(if (action == "copy") "storage_copy_confirm" else if (action == "move") "storage_move_confirm" else "storage_trash_confirm"))
    }
}

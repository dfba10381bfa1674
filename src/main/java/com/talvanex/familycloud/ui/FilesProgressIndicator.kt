/*
 * Draws a Material 3 linear progress bar that spans the full width of a lazy list item.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object FilesProgressIndicator {
    /**
     * The invoke operator lets callers write FilesProgressIndicator(scope) in an item block, and
     * fillMaxWidth stretches the bar across that item.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Indeterminate bar (no progress value)
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth()
        )
    }
}

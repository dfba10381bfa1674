/*
 * Renders a Text of fc("cancel") for a row, the same key that CancelText passes.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CancelFilesText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(fc("cancel"))
    }
}

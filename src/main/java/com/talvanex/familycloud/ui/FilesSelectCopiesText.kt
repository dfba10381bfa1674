/*
 * Renders a Text of fc("files_select_copies") for a row, called like a function through invoke.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FilesSelectCopiesText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(fc("files_select_copies"))
    }
}

/*
 * Renders a Text of fc("files_use_folder") for a row, called like a function through invoke.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FilesUseFolderText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(fc("files_use_folder"))
    }
}

/*
 * Renders a Text of fc("files_device_delete_permanent") for a row, tinted with p.danger instead of
 * the default text color.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object DeleteFilesPermanentText {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(fc("files_device_delete_permanent"), color = p.danger)
    }
}

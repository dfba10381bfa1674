/*
 * Shows a titled choice between list and grid file layouts, starting from the style's current
 * layout, and passes the change callback a style copy holding the chosen layout.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class FileLayoutPanel(
    private val style: FamStyle,
    private val change: (FamStyle) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(fc("files"), style = FcType.title)
        Choices(style.fileLayout, listOf("list", "grid")) {
            change(style.copy(fileLayout = it))
        }
    }
}

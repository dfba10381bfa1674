/*
 * Draws a tab label whose text color marks the active tab: accentOn when the shared tab state
 * equals this key, and textSecondary otherwise.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class TabLabelContent(
    private val label: String,
    private val key: String,
    private val tab: MutableState<String>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(fc(label), color = if (immichPhotoLibraryTab(tab) == key) P.accentOn else P.textSecondary)
    }
}

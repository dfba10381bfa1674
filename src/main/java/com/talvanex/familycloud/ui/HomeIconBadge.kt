/*
 * Shows a badge count as plain text; it is called from within a row scope.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class HomeIconBadge(
    private val badge: Int,
) {
    @Composable
    internal operator fun RowScope.invoke() {
        Text(badge.toString())
    }
}

/*
 * Renders the integer badge as decimal text inside a row, using default Text styling.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class HomeTileBadgeFirst(private val badge: Int) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "${badge}"
        )
    }
}

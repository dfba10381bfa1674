/*
 * Draws the badge count as plain Text, so a badge of 3 shows as "3".
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class HomeTileBadgeSecond(private val badge: Int) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = "${badge}"
        )
    }
}

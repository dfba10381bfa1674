/*
 * Renders the fc text for "move_up" as a RowScope label.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MoveUpButtonText(
) {
    Text(fc("move_up"))
}

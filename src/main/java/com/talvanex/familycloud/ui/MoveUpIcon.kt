/*
 * Draws FcIcons.up unrotated, with the fc "move_up" text as its content description.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun MoveUpIcon(
) {
    Icon(FcIcons.up, fc("move_up"))
}

package com.talvanex.familycloud.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate

// The "up" icon turned upside down serves as the move-down arrow.
@Composable
internal fun MoveDownIcon(
) {
    // The description uses "move_down" because rotating the icon does not change what screen
    // readers announce.
    Icon(FcIcons.up, fc("move_down"), modifier = Modifier.rotate(180f))
}

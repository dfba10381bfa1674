package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Collapsed indicator icon: the destination's icon, or the grid icon when
// there is no destination.
@Composable
internal fun DestinationIcon(destination: Destination?) {
    val iconImageVector = if (destination != null) suiteIcon(destination) else FcIcons.grid
    val accentOn = p.accentOn
    // Null contentDescription marks the icon decorative, so accessibility services skip it; the
    // fixed 23dp matches the expanded icon's smallest size.
    Icon(imageVector = iconImageVector, contentDescription = null, modifier = Modifier.size(23.dp), tint = accentOn,
    )
}

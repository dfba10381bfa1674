package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Icon of the current destination, growing from 23dp to 27dp as the dock expands.
@Composable
internal fun ExpandedDestinationIcon(current: Destination, expanded: State<Float>) {
    val iconImageVector = suiteIcon(current)
    val accentOn = p.accentOn
    // Size is expanded times 4 plus 23 dp, unclamped: 0 gives 23dp, 0.5 gives 25dp, 1 gives 27dp.
    Icon(
        imageVector = iconImageVector,
        contentDescription = null,
        modifier = Modifier.size((expanded.value * 4f + 23f).dp),
        tint = accentOn,
    )
}

/*
 * Shows a titled picker for the navigation layout, offering five layout ids with their label keys,
 * and reports a pick upward as a style copy with only navigation replaced.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun NavigationChoicesPanel(
    style: FamStyle,
    change: (FamStyle) -> Unit,
) {
    Text(fc("nav_layout"), style = FcType.title)
    Choices(
        style.navigation,
        listOf("workspace", "bottom", "top", "side", "rail"),
        mapOf(
            "workspace" to "workspace_nav",
            "bottom" to "bottom_nav",
            "top" to "top_nav",
            "side" to "side_nav",
            "rail" to "rail_nav",
        ),
    ) { change(style.copy(navigation = it)) }
}

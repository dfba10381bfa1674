/*
 * Renders the fc text for "home_tips_reset" as a label inside a RowScope.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.HomeTipsResetButtonText(
) {
    Text(fc("home_tips_reset"))
}

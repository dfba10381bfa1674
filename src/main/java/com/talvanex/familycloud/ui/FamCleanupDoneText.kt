/*
 * Draws the completion message after a check mark in the good color; a null value prints as "✓
 * null" through the string template.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.FamCleanupDoneText(done: MutableState<String?>) {
    Text(
        text = "✓ ${done.value}",
        style = FcType.item,
        color = HubColor.good
    )
}

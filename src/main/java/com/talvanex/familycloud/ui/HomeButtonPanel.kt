/*
 * Renders the home section of a settings column: a title and one button that passes the page key
 * "home_layout" to the caller's openPage callback.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

internal class HomeButtonPanel(
    private val openPage: (String) -> Unit,
) {
    @Composable operator fun invoke(panel: ColumnScope) {
        Text(fc("home"), style = FcType.title)
        // The test tag lets UI tests find this button without relying on its translated label.
        TextButton(onClick = { openPage("home_layout") }, modifier = Modifier.testTag("settings:home")) { Text(fc("home")) }
    }
}

/*
 * Lays out one text button per entry of parts in a flow row, and a click passes that part string
 * to open. Each button's label comes from HomeSpaceButtonContent, so every part must also be a key
 * in colors. All buttons share one enabled flag.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

internal class HomeSpaceFlowContent(
    private val parts: List<String>,
    private val open: (String) -> Unit,
    private val enabled: Boolean,
    private val colors: Map<String, Color>,
    private val vm: AppViewModel,
    private val categories: JsonElement?,
) {
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        for (part in parts) {
            // Keyed on open and part, so each button keeps its lambda across recompositions until
            // either input changes.
            val onClick = remember(open, part) { { open(part) } }
            // The minimum height keeps each button at least 44dp tall.
            TextButton(
                onClick = onClick,
                modifier = Modifier
                    .heightIn(min = 44.dp)
                    .testTag("home:storage-$part"),
                enabled = enabled,
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { HomeSpaceButtonContent(colors, part, vm, categories)(this) }
        }
    }
}

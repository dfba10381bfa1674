/*
 * Renders preset pickers for text size, corner shape and spacing. Each choice copies the current
 * FamStyle with one field replaced and passes it to change, so the caller holds the real style.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class StyleTextPanel(
    private val style: FamStyle,
    private val change: (FamStyle) -> Unit,
) {
    @Composable operator fun invoke(panel: ColumnScope) {
        Text(fc("text_size"), style = FcType.item)
        val text = style.text
        // Choices marks the current value as selected, and the lambda merges the picked string
        // back into the style.
        Choices(text, listOf("small", "default", "large")) { change(style.copy(text = it)) }
        Text(fc("corners"), style = FcType.item)
        val corners = style.corners
        Choices(corners, listOf("sharp", "default", "soft")) { change(style.copy(corners = it)) }
        Text(fc("spacing"), style = FcType.item)
        val spacing = style.spacing
        Choices(spacing, listOf("compact", "default", "roomy")) { change(style.copy(spacing = it)) }
    }
}

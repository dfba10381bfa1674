/*
 * Renders three colour entries for the accent, canvas and glass tint of a FamStyle, passing each
 * edit to change as a copy of the style captured at construction. Each entry's validity callback
 * adds its own key to the invalid set when invalid and removes it otherwise, so the set holds only
 * the fields currently failing.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class FamCustomColorSection(
    private val style: FamStyle,
    private val change: (FamStyle) -> Unit,
    private val invalid: MutableState<Set<String>>,
) {
    @Composable
    fun ColumnScope.Content() {
        ColorEntry("custom_accent", style.accent,
            { change(style.copy(accent = it)) },
            { isInvalid -> invalid.value = if (isInvalid) invalid.value + "accent"
            else invalid.value - "accent" })
        ColorEntry("custom_canvas", style.canvas,
            { change(style.copy(canvas = it)) },
            { isInvalid -> invalid.value = if (isInvalid) invalid.value + "canvas"
            else invalid.value - "canvas" })
        ColorEntry("custom_glass", style.tint,
            { change(style.copy(tint = it)) },
            { isInvalid -> invalid.value = if (isInvalid) invalid.value + "tint"
            else invalid.value - "tint" })
    }
}

/*
 * Renders the glass appearance settings. Each edit copies the current FamStyle with one field
 * changed and hands the copy to change, so the caller owns the style and must pass a new panel the
 * updated value. The invalid set is shared with the caller and collects keys of fields that now
 * hold out-of-range input.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class StyleAppearancePanel(
    private val style: FamStyle,
    private val change: (FamStyle) -> Unit,
    private val invalid: MutableState<Set<String>>,
) {
    @Composable operator fun invoke(panel: ColumnScope) {
        Text(fc("glass"), style = FcType.title)
        val material = style.material
        Choices(material, listOf("liquid", "frosted", "solid")) { change(style.copy(material = it)) }
        // Resets the glass look and clears every pending range error
        OutlinedButton({ change(style.copy(material = "liquid", blur = 2f, refraction = 48f, opacity = .38f)); invalid.value = emptySet() }) { Text(fc("recover_glass")) }
        // The second callback reports whether the field currently holds an out-of-range value
        RangeSetting("blur", style.blur, 0f..24f, { change(style.copy(blur = it)) }, { isInvalid -> invalid.value = if (isInvalid) invalid.value + "blur" else invalid.value - "blur" })
        // Opacity is stored as a fraction but edited as a percent: 0.38 shows as 38, typing 50
        // stores 0.5, and the 10..100 range means 0.1 to 1.0.
        RangeSetting("opacity", style.opacity * 100f, 10f..100f, { change(style.copy(opacity = it / 100f)) }, { isInvalid -> invalid.value = if (isInvalid) invalid.value + "opacity" else invalid.value - "opacity" })
        // Refraction is only offered for the "liquid" material, and its error is tracked under the
        // shorter key "refr".
        if (style.material == "liquid") RangeSetting("refraction", style.refraction, 0f..90f, { change(style.copy(refraction = it)) }, { isInvalid -> invalid.value = if (isInvalid) invalid.value + "refr" else invalid.value - "refr" })
    }
}

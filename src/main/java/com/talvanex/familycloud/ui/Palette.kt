/*
 * Holds one full set of Compose colors for the UI plus an isDark flag; as a data class it gets
 * value equality and copy for deriving variants.
 */
package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.Color

data class Palette(
    val isDark: Boolean,
    val canvas: Color,
    val panel: Color,
    val panel2: Color,
    val popover: Color,
    val text: Color,
    val textSecondary: Color,
    val muted: Color,
    val success: Color,
    val danger: Color,
    val goldOn: Color,
    val goldFill: Color,
    val tealOn: Color,
    val tealFill: Color,
    val accentOn: Color,
    val accentFill: Color,
    val selection: Color,
    val glassBar: Color,
    val glassSheet: Color,
    val hairline: Color,
    val hairlineStrong: Color,
    val scrim: Color,
)

package com.talvanex.familycloud.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

// Reads the current value of the home-line int state.
private fun homeServerLineState(state: MutableIntState): Int = state.intValue

// Reads the current JSON held by the home-line state.
private fun homeServerLineData(state: MutableState<JsonElement>): JsonElement = state.value

// Navigates to "fix" when the count is positive, otherwise to "overview".
private fun homeServerLineOpen(serv: Int, onNav: (String) -> Unit) {
    // Zero and negative counts both go to "overview".
    onNav(if (serv > 0) "fix" else "overview")
}

// Rounded, tinted and bordered box with a centered icon.
@Composable
internal fun AddIcon(vector: ImageVector, color: Color, size: Int = 46) {
    val isDark = P.isDark
    // In the light theme the icon uses P.accentOn instead of color, which then only tints the
    // 18%-alpha background.
    val ic = if (isDark) color else P.accentOn
    // Icon size is 48% of the box, so the default 46 gives a 22.08dp icon. Clip and border share
    // one 15dp shape, so the border follows the rounded corners.
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(15.dp))
            .background(color.copy(alpha = 0.18f))
            .border(1.dp,
                if (isDark) Color.White.copy(alpha = 0.16f) else Color.White.copy(alpha = 0.6f),
                RoundedCornerShape(15.dp)),
        contentAlignment = Alignment.Center
    ) { Icon(vector, null, Modifier.size((size * 0.48f).dp), tint = ic) }
}

/*
 * Fixed, fully opaque accent colors, one per status or category; warning and storage share the
 * same value, so they look identical.
 */
package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.Color

// Status accent colors.
object HubColor {
    val problem = Color(0xFFF09A8E)
    val warning = Color(0xFFE6CD8C)
    val info = Color(0xFF9CC8F0)
    val good = Color(0xFF8ED19A)
    val updates = Color(0xFF8FD0F5)
    val cleanup = Color(0xFF9ED69F)
    val people = Color(0xFFD9AEE2)
    val storage = Color(0xFFE6CD8C)
}

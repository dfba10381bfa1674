/*
 * Defines a file-private value type pairing a category id and label with an icon and tint.
 */
package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class Category(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val tint: Color,
)

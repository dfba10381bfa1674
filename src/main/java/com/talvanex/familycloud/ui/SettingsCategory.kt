package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file, so only code in SettingsCategory.kt can construct it.
 */
private data class SettingsCategory(
    val key: String,
    val summary: String,
    val icon: ImageVector,
)

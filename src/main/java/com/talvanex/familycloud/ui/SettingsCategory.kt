package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Internal, so the settings lists in SettingsCategories.kt can build their rows.
 */
internal data class SettingsCategory(
    val key: String,
    val summary: String,
    val icon: ImageVector,
)

package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One choice of the home "Add" row (FamHome.5.kt).
 */
internal data class AddChoice(val key: String, val icon: ImageVector, val tint: Color, val label: String)

package com.talvanex.familycloud.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * File-private, so only code in this file can create or read it.
 */
private data class AddChoice(val key: String, val icon: ImageVector, val tint: Color, val label: String)

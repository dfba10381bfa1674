package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf

/**
 * Live, adjustable liquid-glass parameters, held as snapshot state so that
 * anything reading them recomposes when they change.
 */
object GlassLab {
    /**
     * These defaults are repeated in applyPreset's fallback branch, so change both together.
     */
    val refraction = mutableFloatStateOf(48f)
    /** Blur radius in pixels. */
    val blurPx = mutableFloatStateOf(2f)
    val fringe = mutableFloatStateOf(1f)
    /**
     * Every preset except "off" sets this back to true.
     */
    val enabled = mutableStateOf(true)

    /** Applies a named preset; any name other than "rich" or "off" restores the defaults. */
    fun applyPreset(name: String) {
        // "off" only clears enabled and keeps the other values as they were.
        when (name) {
            "rich" -> { refraction.floatValue = 78f; blurPx.floatValue = 0.5f; fringe.floatValue = 1.6f; enabled.value = true }
            "off" -> { enabled.value = false }
            else -> { refraction.floatValue = 48f; blurPx.floatValue = 2.0f; fringe.floatValue = 1.0f; enabled.value = true }
        }
    }
}

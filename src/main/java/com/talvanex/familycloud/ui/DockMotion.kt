package com.talvanex.familycloud.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The dock's shared animation drivers:
 *  - [position] = position driver, starting at 0.
 *  - [jiggle] = wobble driver, starting at 0.
 *  - [wave]   = wave driver, starting at 1.
 */
internal class DockMotion {
    /**
     * Each Animatable runs one animation at a time; calling animateTo or snapTo again cancels the
     * one already running on it.
     */
    val position = Animatable(0f)
    val jiggle = Animatable(0f)
    val wave = Animatable(1f)
    /** Whether the dock is collapsed (observable state). */
    var collapsed by mutableStateOf(false)
    /** Pending destination, if any. */
    var destination: String? = null
}

package com.talvanex.familycloud.ui

/**
 * One dock tile's placement and wave parameters.
 */
internal data class DockAnchor(
    /** Tile center. */
    val center: Float,
    /** Half-width of the tile's band: [center - half, center + half]. */
    val half: Float,
    /** Bowl depth. */
    val depth: Float = 44f,
    /** Ripple amplitude (0 = off). */
    val ripple: Float = 0f,
    /** Phase of the wave. */
    val wavePhase: Float = 0f,
    /** Border wave boost. */
    val borderWave: Float = 0f,
    /** Width scale. */
    val width: Float = 1f,
) {
    /** Icon center, a fixed fraction (4/11) of the depth. */
    val iconY get() = depth * 0.36363637f
}

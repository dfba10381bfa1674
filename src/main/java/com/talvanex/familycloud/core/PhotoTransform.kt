/*
 * Zoom scale plus x/y offsets; defaults mean no zoom or pan.
 */
package com.talvanex.familycloud.core

data class PhotoTransform(
    val scale: Double = 1.0,
    val x: Double = 0.0,
    val y: Double = 0.0,
)

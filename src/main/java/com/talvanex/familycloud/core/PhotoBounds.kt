/*
 * Holds the visible box size and the image's unscaled size.
 */
package com.talvanex.familycloud.core

data class PhotoBounds(
    val width: Double,
    val height: Double,
    val imageWidth: Double,
    val imageHeight: Double,
)

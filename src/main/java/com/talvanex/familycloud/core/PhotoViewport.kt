/*
 * Keeps zoom within 1x to 8x and offsets within half the scaled image's overflow; zoomPhoto scales
 * about an anchor, then clamps.
 */
package com.talvanex.familycloud.core

fun clampPhoto(value: PhotoTransform, box: PhotoBounds): PhotoTransform {
    val scale = value.scale.coerceIn(1.0, 8.0)
    // Image 1000 wide at scale 2 in a box 800 wide gives maxX 600.
    val maxX = maxOf(0.0, (box.imageWidth * scale - box.width) / 2.0)
    val maxY = maxOf(0.0, (box.imageHeight * scale - box.height) / 2.0)
    return PhotoTransform(
        scale,
        value.x.coerceIn(-maxX, maxX),
        value.y.coerceIn(-maxY, maxY),
    )
}

fun zoomPhoto(
    value: PhotoTransform,
    factor: Double,
    anchorX: Double,
    anchorY: Double,
    box: PhotoBounds,
): PhotoTransform {
    val scale = (value.scale * factor).coerceIn(1.0, 8.0)
    // Uses the clamped scale's ratio so the anchor point holds still before the offsets are
    // clamped.
    val ratio = scale / value.scale
    return clampPhoto(
        PhotoTransform(
            scale,
            anchorX - (anchorX - value.x) * ratio,
            anchorY - (anchorY - value.y) * ratio,
        ),
        box,
    )
}

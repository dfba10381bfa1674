package com.talvanex.familycloud.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.pinchToChangeLayout(
    style: State<FamStyle>,
    save: State<(FamStyle) -> Unit>,
) {
    // Events are observed at the initial pass, before descendants see them.
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // A layout missing from photoLayouts starts the count at index 1.
    var current = photoLayouts.indexOf(style.value.photoLayout).takeIf { it >= 0 } ?: 1
    var zoom = 1f
    var pinching = false
    do {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val pointersDown = event.changes.count { it.pressed }
        if (pointersDown >= 2) {
            // Accumulate this frame's zoom factor.
            zoom *= event.calculateZoom()
            // Step one layout once the accumulated zoom passes the threshold,
            // then start accumulating afresh for the next step.
            val stageDelta = when {
                // Zoom compounds per frame: two frames of 1.2 give 1.44, one step up.
                zoom >= 1.35f -> 1
                // About 0.74, the reciprocal, so pinching in needs the same ratio.
                zoom <= 1f / 1.35f -> -1
                else -> 0
            }
            if (stageDelta != 0) {
                val clamped = (current + stageDelta).coerceIn(photoLayouts.indices)
                if (clamped != current) {
                    // Persist immediately so the new layout is adopted mid-gesture.
                    save.value(style.value.copy(photoLayout = photoLayouts[clamped]))
                    current = clamped
                }
                // Reset even when clamped at an end, so over-pinching isn't banked toward the
                // reverse direction.
                zoom = 1f
            }
            // Stays set after a finger lifts, so a leftover one-finger drag is still consumed.
            pinching = true
        }
        // Once a pinch has started, consume every change so ancestors don't
        // also handle the gesture. A lone drag never sets this and is left
        // to the parent.
        if (pinching) event.changes.forEach { it.consume() }
    } while (event.changes.any { it.pressed })
}

/**
 * The order runs from most grid columns to fewest (5, 3, 2, 1 in photoGridColumns). A pinch steps
 * one position along this list, so reordering changes what zoom in and zoom out do.
 */
internal val photoLayouts = listOf("compact", "timeline", "large", "extra_large")

/**
 * "timeline" and any unknown layout fall through to 3 columns.
 */
internal fun photoGridColumns(layout: String): Int = when (layout) {
    "extra_large" -> 1
    "compact" -> 5
    "large" -> 2
    else -> 3
}

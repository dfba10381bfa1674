package com.talvanex.familycloud.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

/**
 * Waits one frame, then brings the poster into view together with an [extra] margin on every side.
 */
internal suspend fun revealPoster(
    reveal: BringIntoViewRequester,
    extra: Float,
    dimensions: MutableState<IntSize>,
) {
    // Waits one frame so the measured size has reached dimensions; without it the rectangle can
    // use stale or zero sizes.
    withFrameNanos { }
    val w = dimensions.value.width.toFloat()
    val h = dimensions.value.height.toFloat()
    // For example, a 200x300 poster with extra 16 requests Rect(-16, -16, 216, 316).
    reveal.bringIntoView(Rect(-extra, -extra, w + extra, h + extra))
}

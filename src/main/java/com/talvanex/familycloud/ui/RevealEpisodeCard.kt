/*
 * Scrolls an episode card into view, using its stored size as the rectangle to reveal.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize

private suspend fun revealEpisodeCard(
    reveal: BringIntoViewRequester,
    cardSize: MutableState<IntSize>
) {
    // Suspends until the next frame, so cardSize is read after that frame rather than immediately.
    withFrameNanos {}
    val size = cardSize.value
    reveal.bringIntoView(Rect(0f, 0f, size.width.toFloat(), size.height.toFloat()))
}

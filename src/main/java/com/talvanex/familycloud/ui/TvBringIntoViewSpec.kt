package com.talvanex.familycloud.ui

import androidx.compose.foundation.gestures.BringIntoViewSpec

import kotlin.math.abs

internal class TvBringIntoViewSpec : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val leading = offset
        val trailing = offset + size - containerSize
        // No scroll when the item is fully visible or larger than the container; otherwise align the nearer edge
        return when {
            leading >= 0 && offset + size <= containerSize -> 0f
            leading < 0 && offset + size > containerSize -> 0f
            // E.g. offset -10, size 50, container 100: leading -10, trailing -60, so it scrolls
            // -10.
            abs(leading) < abs(trailing) -> leading
            else -> trailing
        }
    }
}

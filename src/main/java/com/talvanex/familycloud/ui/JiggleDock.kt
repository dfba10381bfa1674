package com.talvanex.familycloud.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

// Kicks the jiggle to full and lets a bouncy spring settle it back to rest.
internal suspend fun jiggleDock(jiggle: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts from 1 even if a jiggle is mid-flight.
    jiggle.snapTo(1f)
    // Damping below 1 overshoots past 0 before settling.
    jiggle.animateTo(0f, spring(dampingRatio = 0.65f, stiffness = 115f))
}

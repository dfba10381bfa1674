/*
 * Starts the dock's three animations as separate child coroutines of the caller's scope and
 * returns without waiting for any of them.
 */
package com.talvanex.familycloud.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the move, jiggle and wave animations in parallel.
internal fun CoroutineScope.launchDockAnimations(
    motion: DockMotion,
    target: Float,
    jiggle: Animatable<Float, AnimationVector1D>,
) {
    launch { animateDockToTarget(motion, target) }
    launch { jiggleDock(jiggle) }
    // The wave snaps back to 0 on each call, whatever the position spring is doing.
    launch { waveDock(motion) }
}

package com.talvanex.familycloud.ui

import androidx.compose.animation.core.spring

// Slides the dock position to the target with a critically damped spring.
internal suspend fun animateDockToTarget(motion: DockMotion, target: Float) {
    // Suspends until settled; a newer animateTo on position cancels this run.
    motion.position.animateTo(target, spring(dampingRatio = 1f, stiffness = 220f))
}

package com.talvanex.familycloud.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

// One continuous wave traversal from 0 to 1, linear over 1.25s.
internal suspend fun waveDock(motion: DockMotion) {
    // Reset to 0 so each call replays the whole sweep.
    motion.wave.snapTo(0f)
    motion.wave.animateTo(1f, tween(durationMillis = 1250, easing = LinearEasing))
}

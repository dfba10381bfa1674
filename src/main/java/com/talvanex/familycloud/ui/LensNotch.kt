package com.talvanex.familycloud.ui

// One lens notch: its center, half-reach and depth, plus optional ripple and wave values.
internal data class LensNotch(
    val center: Float,
    val half: Float,
    val depth: Float,
    val ripple: Float = 0f,
    val wavePhase: Float = 0f,
    val borderWave: Float = 0f,
)

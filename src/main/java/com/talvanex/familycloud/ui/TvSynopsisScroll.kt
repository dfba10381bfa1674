package com.talvanex.familycloud.ui

import android.view.KeyEvent
import androidx.compose.foundation.ScrollState

/** d-pad DOWN scrolls the long description forward; any other key scrolls it back. */
internal suspend fun scrollSynopsis(synopsis: ScrollState, keyCode: Int, speed: Float) {
    // speed is truncated toward zero, so 120.7 scrolls by 120 and anything below 1 scrolls by 0.
    val delta = if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) speed.toInt() else -speed.toInt()
    // Clamped to 0..maxValue, so value 50 with delta -120 targets 0, not -70.
    val target = (synopsis.value + delta).coerceIn(0, synopsis.maxValue)
    synopsis.animateScrollTo(target)
}

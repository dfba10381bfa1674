package com.talvanex.familycloud.ui

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

/**
 * What disposing a window-flag effect should do: the flag is cleared only when
 * this effect owns it.
 */
internal class WindowFlagDisposable(
    private val ownsFlag: Boolean,
    private val window: Window?,
    private val flag: Int,
) : DisposableEffectResult {
    /**
     * With a null window nothing is cleared, even when this effect owns the flag.
     */
    override fun dispose() {
        // Mirrors the set: only undo it if we owned it.
        if (ownsFlag) window?.clearFlags(flag)
    }
}

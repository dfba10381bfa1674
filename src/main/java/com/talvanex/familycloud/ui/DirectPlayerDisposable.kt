/*
 * Ends a Compose effect that owns an ExoPlayer. It saves the playback position into shared state,
 * then detaches the listener and releases the player.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.media3.exoplayer.ExoPlayer

class DirectPlayerDisposable(private val player: ExoPlayer, private val listener: DirectPlayerListener, private val positionDelegate: MutableLongState) : DisposableEffectResult {
        /**
         * The position is read first, while the player is still live, because release comes last.
         */
        override fun dispose() { positionDelegate.longValue = player.currentPosition; player.removeListener(listener); player.release() }
    }

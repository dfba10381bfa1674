/*
 * Mirrors ExoPlayer callbacks into Compose state, so the UI recomposes on playing, playback-state
 * and error changes.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class DirectPlayerListener(private val playingDelegate: MutableState<Boolean>, private val stateDelegate: MutableIntState, private val errorDelegate: MutableState<Boolean>) : Player.Listener {
        override fun onIsPlayingChanged(value: Boolean) { playingDelegate.value = value }
        override fun onPlaybackStateChanged(value: Int) { stateDelegate.intValue = value }
        /**
         * This only ever sets the flag to true, and nothing here clears it.
         */
        override fun onPlayerError(value: PlaybackException) { errorDelegate.value = true }
    }

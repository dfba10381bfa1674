package com.talvanex.familycloud

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.media3.ui.PlayerView
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.data.TvUpdater
import com.talvanex.familycloud.ui.FamTv

/**
 * The TV app (the leanback launcher's entry): FamTv shows FamTvContent, and the updater learns
 * when the app comes to the front and leaves it. The video prompts (VideoPrompts, TvVideoPrompt)
 * share focus with the player's native controls through it: the player view on screen, the
 * prompt's view and how to focus it, and whether the prompt holds focus, so the D-pad can move
 * between the two.
 */
class TvActivity : ComponentActivity() {
    var playbackView: PlayerView? = null
    var playbackPromptView: View? = null
    var playbackPromptFocus: (() -> Unit)? = null
    var playbackPromptFocused = false

    private val updater: TvUpdater by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlayerHub.connect(this)
        setContent { FamTv(updater) }
    }

    override fun onStart() {
        super.onStart()
        updater.onForeground(this)
    }

    override fun onStop() {
        updater.onBackground()
        super.onStop()
    }
}

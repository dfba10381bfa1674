package com.talvanex.familycloud

import android.view.View
import androidx.activity.ComponentActivity
import androidx.media3.ui.PlayerView

/**
 * The TV app. The video prompts (VideoPrompts, TvVideoPrompt) share focus with the player's
 * native controls through it: the player view on screen, the prompt's view and how to focus it,
 * and whether the prompt holds focus, so the D-pad can move between the two. Its start (the
 * leanback launcher entry showing FamTvContent) comes with the TV screens.
 */
class TvActivity : ComponentActivity() {
    var playbackView: PlayerView? = null
    var playbackPromptView: View? = null
    var playbackPromptFocus: (() -> Unit)? = null
    var playbackPromptFocused = false
}

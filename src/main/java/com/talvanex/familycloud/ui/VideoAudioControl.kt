/*
 * Adds an audio-track button to the start of a media3 PlayerView's basic control row, visible only
 * for video with more than one audio track. Clicking it reads the current PlayerHub item and opens
 * a single-choice dialog. A pick launches PlayerHub.selectVideoAudio in the given scope. While the
 * dialog is open, controller auto-hide is switched off, and dismissal restores the saved timeout.
 * Call update as playback changes and release on teardown.
 */
package com.talvanex.familycloud.ui

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.media3.ui.PlayerView

import com.talvanex.familycloud.R
import com.talvanex.familycloud.data.PlayerHub
import com.talvanex.familycloud.data.Playing
import com.talvanex.familycloud.data.VideoAudioTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VideoAudioControl(
    private val view: PlayerView,
    private val scope: CoroutineScope,
) {
    private val context = view.context
    /**
     * Read once at construction, so the dismiss listener can restore this value after open sets
     * the timeout to 0.
     */
    private val timeout = view.controllerShowTimeoutMs
    private val button = Button(context).apply {
        id = R.id.fam_video_audio
        text = context.getString(R.string.fa_video_audio)
        textSize = 15f
        isAllCaps = false
        // TextView's minHeight and View's minimumHeight are separate limits, so both are set to
        // keep the 44dp floor.
        minHeight = dp(44)
        minimumHeight = dp(44)
        minWidth = dp(70)
        setPadding(dp(10), 0, dp(10), 0)
        // The focused state comes first because the first matching state set wins, and the empty
        // set matches every state.
        setTextColor(ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(Color.BLACK, Color.WHITE),
        ))
        // Same ordering rule as the text colours: the empty-state fallback must stay last.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), fill(Color.rgb(142, 232, 255)))
            addState(intArrayOf(), fill(Color.rgb(35, 51, 70)))
        }
        visibility = View.GONE
        setOnClickListener { open() }
    }
    /**
     * Non-null only while a track dialog is showing; open returns early on it, so dialogs never
     * stack.
     */
    private var dialog: AlertDialog? = null

    init {
        // Insert the button at the start of the player's basic control row.
        view.findViewById<LinearLayout>(androidx.media3.ui.R.id.exo_basic_controls)
            ?.addView(button, 0, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                dp(44),
            ))
    }

    /**
     * Truncates to whole pixels, e.g. density 2.0 gives dp(44) = 88 and density 1.5 gives dp(10) =
     * 15.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()

    private fun fill(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(8).toFloat()
    }

    fun update(playing: Playing?) {
        // A single track, a non-video kind or a null item all hide the button.
        button.visibility = if (playing?.kind == "video" && playing.audioTracks.size > 1) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun open() {
        // Uses the hub's current value, not the item last passed to update.
        val playing = PlayerHub.current.value ?: return
        val tracks = playing.audioTracks
        if (tracks.size < 2 || dialog != null) return
        // Keep the controller visible while the track dialog is open.
        view.controllerShowTimeoutMs = 0
        view.showController()
        // Gives -1 when the selected id is not in the list, and the dialog then shows no item
        // checked.
        val selection = tracks.indexOfFirst { it.id == playing.selectedAudioTrack }
        dialog = AlertDialog.Builder(context)
            .setTitle(R.string.fa_video_audio_tracks)
            .setSingleChoiceItems(
                tracks.map(VideoAudioTrack::label).toTypedArray(),
                selection,
            ) { choice, index ->
                choice.dismiss()
                // The index refers to the track list captured when the dialog opened.
                scope.launch { PlayerHub.selectVideoAudio(tracks[index].id) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
            .apply {
                // Runs for a pick, Cancel and back alike.
                setOnDismissListener {
                    dialog = null
                    view.controllerShowTimeoutMs = timeout
                    view.showController()
                    // Return focus to the button once the dialog has closed.
                    button.post { button.requestFocus() }
                }
                show()
                // A -1 selection becomes 0, so the list starts at its top.
                listView.setSelection(selection.coerceAtLeast(0))
                listView.requestFocus()
            }
    }

    fun release() {
        // The listener is removed first, so this dismiss neither restores the timeout nor requests
        // focus on the button.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        dialog = null
    }
}

/*
 * Builds a TV playback prompt as a classic Android view tree inside Compose through AndroidView: a
 * dark rounded panel with a heading, a countdown line and a row of skip-intro, next-episode and
 * keep-watching buttons. The factory builds the views once, and the update block shows or hides
 * each view from the current flags. On each update it also registers the panel on the hosting
 * TvActivity, along with a focus callback that targets the skip button when skipIntro is set and
 * the next-episode button otherwise. Focus changes in the button row go to both the activity's
 * playbackPromptFocused field and onFocused, and onRelease clears the activity's references only
 * while they still point at this panel.
 */
package com.talvanex.familycloud.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.content.res.ColorStateList
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.viewinterop.AndroidView
import com.talvanex.familycloud.TvActivity

@Composable
internal fun TvVideoPrompt(
    modifier: Modifier,
    title: String,
    countdown: String,
    skipIntro: Boolean,
    showKeepWatching: Boolean,
    nextDisabled: Boolean,
    onSkip: () -> Unit,
    onNext: () -> Unit,
    onKeep: () -> Unit,
    onControls: () -> Unit,
    onFocused: (Boolean) -> Unit
) {
    // This is null when the host is not a TvActivity; the activity bookkeeping is then skipped,
    // but the callbacks still run.
    val activity = LocalActivity.current as? TvActivity
    // The factory and its listeners run only once, so they call through these holders to reach the
    // lambdas from the latest recomposition rather than those captured at first composition.
    val latestOnSkip by rememberUpdatedState(onSkip)
    val latestOnNext by rememberUpdatedState(onNext)
    val latestOnKeep by rememberUpdatedState(onKeep)
    val latestOnControls by rememberUpdatedState(onControls)
    val latestOnFocused by rememberUpdatedState(onFocused)
    AndroidView(
        modifier = modifier.testTag("tv-playback-prompts"),
        factory = { context ->
            val buttons = mutableListOf<Button>()
            val rows = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
            }

            fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()

            fun surface(focused: Boolean): GradientDrawable {
                return GradientDrawable().apply {
                    cornerRadius = dp(10).toFloat()
                    setColor(if (focused) 0xFF8EE8FF.toInt() else 0xFF252525.toInt())
                    setStroke(dp(2), if (focused) 0xFFFFFFFF.toInt() else 0xFF777777.toInt())
                }
            }

            fun button(tag: String, label: String, action: () -> Unit): Button = Button(context).apply {
                this.tag = tag
                text = label
                contentDescription = label
                textSize = 17f
                isAllCaps = false
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                isFocusable = true
                isFocusableInTouchMode = true
                minimumHeight = dp(48)
                setPadding(dp(20), dp(8), dp(20), dp(8))
                backgroundTintList = null
                // StateListDrawable uses the first state that matches, so the empty catch-all
                // state has to come last; focused and pressed share the highlighted surface.
                background = StateListDrawable().apply {
                    addState(intArrayOf(android.R.attr.state_focused), surface(true))
                    addState(intArrayOf(android.R.attr.state_pressed), surface(true))
                    addState(intArrayOf(), surface(false))
                }
                // Black text sits on the light focused surface and white on the dark one, with the
                // catch-all entry last for the same first-match reason.
                setTextColor(
                    ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
                        intArrayOf(Color.BLACK, Color.WHITE)
                    )
                )
                setOnClickListener {
                    action()
                }
                setOnFocusChangeListener { _, _ ->
                    rows.post {
                        val focused = rows.hasFocus()
                        activity?.playbackPromptFocused = focused
                        latestOnFocused(focused)
                    }
                }
                // D-pad up opens the player controls; left/right move between the visible, enabled buttons.
                setOnKeyListener { focusedView, keyCode, event ->
                    when (keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> {
                            // Controls open only on key release, yet both down and up are
                            // consumed, so focus never leaves the row upward.
                            if (event.action == KeyEvent.ACTION_UP) {
                                latestOnControls()
                            }
                            true
                        }

                        KeyEvent.KEYCODE_DPAD_LEFT,
                        KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            if (event.action == KeyEvent.ACTION_DOWN) {
                                // GONE or disabled buttons are skipped. If next is disabled and
                                // skip is hidden, only keep-watching is left, so both directions
                                // find nothing through getOrNull and focus stays put because the
                                // key is still consumed. A view missing from the list gives index
                                // -1, so right goes to the first sibling and left finds nothing.
                                val siblings = buttons.filter { it.visibility == android.view.View.VISIBLE && it.isEnabled }
                                val index = siblings.indexOf(focusedView)
                                val target = if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                    siblings.getOrNull(index + 1)
                                } else {
                                    siblings.getOrNull(index - 1)
                                }
                                target?.requestFocus()
                            }
                            true
                        }

                        else -> false
                    }
                }
                buttons += this
                rows.addView(
                    this,
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(dp(4), dp(10), dp(4), 0)
                    }
                )
            }

            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(18), dp(14), dp(18), dp(14))
                background = GradientDrawable().apply {
                    setColor(0xEE111111.toInt())
                    cornerRadius = dp(14).toFloat()
                }
                val heading = TextView(context).apply {
                    tag = "heading"
                    setTextColor(Color.WHITE)
                    textSize = 18f
                    maxLines = 2
                }
                val countdownText = TextView(context).apply {
                    tag = "countdown"
                    setTextColor(Color.WHITE)
                    textSize = 17f
                }
                button("tv-skip-intro", fc(context, "skip_intro")) {
                    latestOnSkip()
                }
                button("tv-next-episode", fc(context, "next_episode")) {
                    latestOnNext()
                }
                button("tv-keep-watching", fc(context, "keep_watching")) {
                    latestOnKeep()
                }
                // The heading and countdown sit above the button row, which was built earlier so
                // that button() could add to it.
                addView(heading)
                addView(countdownText)
                addView(rows)
            }
        },
        onRelease = { view ->
            if (activity?.playbackPromptView === view) {
                activity.playbackPromptView = null
                activity.playbackPromptFocus = null
                activity.playbackPromptFocused = false
                latestOnFocused(false)
            }
        },
        update = { view ->
            view.findViewWithTag<TextView>("heading").apply {
                text = title
                // The heading and countdown are shown only together with the keep-watching prompt.
                visibility = if (showKeepWatching) android.view.View.VISIBLE else android.view.View.GONE
            }
            view.findViewWithTag<TextView>("countdown").apply {
                text = countdown
                visibility = if (showKeepWatching) android.view.View.VISIBLE else android.view.View.GONE
            }
            view.findViewWithTag<Button>("tv-skip-intro").visibility =
                if (skipIntro) android.view.View.VISIBLE else android.view.View.GONE
            view.findViewWithTag<Button>("tv-next-episode").apply {
                // Skip and next never show together. With skipIntro true only the skip button is
                // visible; with skipIntro false and showKeepWatching true, next and keep-watching
                // both appear under the heading and countdown.
                visibility = if (!skipIntro) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
                // A disabled next button stays visible but leaves the left/right navigation list.
                isEnabled = !nextDisabled
            }
            view.findViewWithTag<Button>("tv-keep-watching").visibility =
                if (showKeepWatching && !skipIntro) {
                    android.view.View.VISIBLE
                } else {
                    android.view.View.GONE
                }
            activity?.playbackPromptView = view
            activity?.playbackPromptFocus = {
                view.findViewWithTag<Button>(if (skipIntro) "tv-skip-intro" else "tv-next-episode")
                    .requestFocus()
            }
        }
    )
}

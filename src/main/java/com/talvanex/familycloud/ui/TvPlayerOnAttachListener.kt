/*
 * Shows the player's controls once the watched view attaches, then unregisters itself so later
 * attachments do nothing.
 */
package com.talvanex.familycloud.ui

import android.view.View
import androidx.media3.ui.PlayerView

class TvPlayerOnAttachListener(
    private val doOnAttachView: View,
    private val playerView: PlayerView,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(view: View) {
        doOnAttachView.removeOnAttachStateChangeListener(this)
        // Posted, so the controls show after the attach callback returns.
        playerView.post { playerView.showController() }
    }

    override fun onViewDetachedFromWindow(view: View) = Unit
}

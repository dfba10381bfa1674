/*
 * Keeps the page's fullscreen view and its callback in Compose state while fullscreen is shown. On
 * exit it clears the view, notifies the callback once and drops it, so a later dispose finds
 * nothing to call.
 */
package com.talvanex.familycloud.ui

import android.view.View
import android.webkit.WebChromeClient
import androidx.compose.runtime.MutableState

class FullScreenChromeClient(
        private val fullScreenState: MutableState<View?>,
        private val fullCallbackState: MutableState<WebChromeClient.CustomViewCallback?>
): WebChromeClient() {
    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
        fullScreenState.value = view
        fullCallbackState.value = callback
    }

    override fun onHideCustomView() {
        fullScreenState.value = null
        fullCallbackState.value?.onCustomViewHidden()
        fullCallbackState.value = null
    }
}

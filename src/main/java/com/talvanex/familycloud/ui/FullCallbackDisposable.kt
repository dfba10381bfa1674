/*
 * When disposed, tells the WebView its fullscreen custom view is hidden, then clears the stored
 * callback so it is not called again.
 */
package com.talvanex.familycloud.ui

import android.webkit.WebChromeClient
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class FullCallbackDisposable(
        private val fullCallbackState: MutableState<WebChromeClient.CustomViewCallback?>
): DisposableEffectResult {
    override fun dispose() {
        fullCallbackState.value?.onCustomViewHidden()
        fullCallbackState.value = null
    }
}

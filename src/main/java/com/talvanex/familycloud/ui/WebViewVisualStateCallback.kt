/*
 * Once a visual state request completes, forces the WebView to redraw now and again on the next
 * animation frame.
 */
package com.talvanex.familycloud.ui

import android.webkit.WebView

class WebViewVisualStateCallback(private val view: WebView) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        view.invalidate()
        view.postInvalidateOnAnimation()
    }
}

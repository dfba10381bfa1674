/*
 * Receives calls from page script and relays them to the on* callbacks assigned by the owner.
 * detach resets every callback to a no-op.
 */
package com.talvanex.familycloud.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

// Calls from the page arrive on a binder thread; each one is forwarded to the main thread.
class VideoWorkspaceBridge {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each property is read when the posted runnable runs, so calls still queued at detach reach
     * only no-ops.
     */
    var onViewing: (Boolean) -> Unit = {}
    var onReconnect: () -> Unit = {}
    var onBackdrop: () -> Unit = {}
    var onScroll: (Float) -> Unit = {}
    var onScrollReset: () -> Unit = {}
    var onLibraryResult: (String, String, String) -> Unit = { _, _, _ -> }

    fun detach() {
        onViewing = {}
        onReconnect = {}
        onBackdrop = {}
        onScroll = {}
        onScrollReset = {}
        onLibraryResult = { _, _, _ -> }
    }

    @JavascriptInterface
    fun viewing(value: Boolean) {
        handler.post { onViewing(value) }
    }

    @JavascriptInterface
    fun reconnect() {
        handler.post { onReconnect() }
    }

    @JavascriptInterface
    fun backdropChanged() {
        handler.post { onBackdrop() }
    }

    @JavascriptInterface
    fun scrollChanged(delta: Float) {
        // NaN and infinities are dropped, and finite values are clamped, e.g. 900 becomes 500 and
        // -750 becomes -500.
        if (!delta.isFinite()) return
        handler.post { onScroll(delta.coerceIn(-500f, 500f)) }
    }

    @JavascriptInterface
    fun scrollReset() {
        handler.post { onScrollReset() }
    }

    @JavascriptInterface
    fun libraryResult(token: String, status: String, id: String) {
        handler.post { onLibraryResult(token, status, id) }
    }
}

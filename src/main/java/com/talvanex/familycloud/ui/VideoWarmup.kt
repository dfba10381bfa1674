/*
 * Builds the WebView for the video workspace. prepareVideoView refuses any address other than an
 * https URI on one fixed host, with no port and path /enter. It then applies
 * configureVideoDefaults, exposes the bridge to page script as FamAppMedia, and loads the address.
 * Its client keeps navigation on the same scheme, host and port. It reports SSL errors, main-frame
 * load errors and renderer loss through failed.
 */
package com.talvanex.familycloud.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Port -1 means no port is written, so an explicit ":443" fails the check, as does any user info.
 */
internal fun trustedVideoUri(uri: Uri): Boolean =
    uri.userInfo == null &&
        uri.scheme == "https"
        && uri.host == "videos.family.example"
        && uri.port == -1

@SuppressLint("SetJavaScriptEnabled")
fun WebView.configureVideoDefaults() {
    setBackgroundColor(Color.BLACK)
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    settings.allowFileAccess = false
    settings.allowContentAccess = false
    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    settings.mediaPlaybackRequiresUserGesture = true
    // Turns off third-party cookies for this WebView only.
    CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
}

@SuppressLint("SetJavaScriptEnabled")
fun prepareVideoView(
    context: Context,
    address: String,
    bridge: VideoWorkspaceBridge,
    failed: () -> Unit,
): WebView {
    val expected = Uri.parse(address)
    // check throws IllegalStateException before any WebView is created.
    check(trustedVideoUri(expected) && expected.path == "/enter")
    // The application context keeps the WebView from holding an Activity.
    return WebView(context.applicationContext).apply {
        configureVideoDefaults()
        addJavascriptInterface(bridge, "FamAppMedia")
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val page = request.url
                // Returning true blocks the load; same-origin pages load in place whatever their
                // path.
                return page.scheme != expected.scheme ||
                    page.host != expected.host || page.port != expected.port
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Cancelling rejects the certificate and stops the load.
                handler.cancel()
                failed()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failures of subresources such as images are ignored.
                if (request.isForMainFrame) failed()
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                failed()
                // Returning true tells the system the loss was handled, so the app process is not
                // killed; this WebView is unusable afterwards.
                return true
            }
        }
        loadUrl(address)
    }
}

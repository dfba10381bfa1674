/*
 * Drives an in-app browsing WebView tied to one trusted origin and feeds its navigation and layout
 * events into shared Compose state. History updates and finished loads pass the location through
 * browsingLocation, then remember or restore the current page depending on the restored and
 * consuming flags. Each finished load bumps a frame counter, installs a page script that reports
 * scrolling and backdrop changes, and pushes a bottom inset into a CSS variable. Links that map to
 * an app Destination are routed natively. Other origins are blocked and sometimes opened in
 * another app. Renderer loss, TLS errors and main-frame errors set the shared error message.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class BrowsingWebViewClient(
        private val restoredState: MutableState<Boolean>,
        private val consumingState: MutableState<Boolean>,
        private val webView: WebView,
        private val trustedUri: Uri,
        private val rememberedPageState: MutableState<String?>,
        private val frameVersionState: MutableIntState,
        private val bottomPxState: MutableIntState,
        private val reservedBottomPxState: MutableIntState,
        private val returnPage: String,
        private val vm: AppViewModel,
        private val navigate: (Destination) -> Unit,
        private val context: Context,
        private val errorState: MutableState<String?>,
        private val webState: MutableState<WebView?>
): WebViewClient() {
    /**
     * The page is remembered only after restoration has finished and while consuming is off.
     * Otherwise history updates leave rememberedPageState untouched, and so does a null result
     * from browsingLocation.
     */
    override fun doUpdateVisitedHistory(view: WebView, location: String?, isReload: Boolean) {
        if (restoredState.value && !consumingState.value) {
            browsingLocation(webView, trustedUri, location)?.let { rememberedPageState.value = it }
        }
    }

    /**
     * The injected script sets a window flag, so its listeners install once per document. Scroll
     * deltas are reported only within 1800 ms of a touch move over 6 px, or within 500 ms of a
     * wheel or scroll-key event. For example, scrolling from 100 to 40 reports 60, which is
     * previous minus current.
     */
    override fun onPageFinished(view: WebView, location: String?) {
        // Rises on every finished load, including reloads, so the count changes once per load.
        frameVersionState.intValue = frameVersionState.intValue + 1
        // Reports user-driven scrolling and backdrop changes to the native side
        view.evaluateJavascript("""
        (()=>{
         if(window.__famappViewportObserver)return;window.__famappViewportObserver=true;
         const positions=new WeakMap();let until=0,startY=0;
         document.addEventListener('touchstart',e=>{startY=e.touches[0]?.clientY||0;until=0},{passive:true,capture:true});
         document.addEventListener('touchmove',e=>{if(Math.abs((e.touches[0]?.clientY||0)-startY)>6)until=Date.now()+1800},{passive:true,capture:true});
         document.addEventListener('wheel',e=>{if(e.deltaY)until=Date.now()+500},{passive:true,capture:true});
         document.addEventListener('keydown',e=>{if(['ArrowDown','ArrowUp','PageDown','PageUp','Home','End',' '].includes(e.key)&&!e.target.closest('input,textarea'))until=Date.now()+500},true);
         document.addEventListener('scroll',e=>{
          const node=e.target===document?document.scrollingElement:e.target;if(!node)return;
          const top=node.scrollTop||0,previous=positions.get(node)||0;positions.set(node,top);
          if(Date.now()<until&&Math.abs(top-previous)>.5)window.FamAppMedia?.scrollChanged?.(previous-top);
          window.FamAppMedia?.backdropChanged?.();
         },{passive:true,capture:true});
         window.addEventListener('hashchange',()=>{until=0;window.FamAppMedia?.scrollReset?.()});
         new MutationObserver(()=>window.FamAppMedia?.backdropChanged?.()).observe(document.body,{subtree:true,childList:true,attributes:true,attributeFilter:['style','src','srcset']});
         document.addEventListener('load',()=>window.FamAppMedia?.backdropChanged?.(),true);
        })()
    """.trimIndent(), null)
        // The inset is applied only when a positive bottom size is known. reservedBottomPxState
        // keeps the largest value seen, so a later smaller value never shrinks it.
        if (bottomPxState.intValue > 0) {
            reservedBottomPxState.intValue = maxOf(reservedBottomPxState.intValue, bottomPxState.intValue)
            // Physical pixels become CSS pixels through the page scale: for example, 126 px at
            // scale 2.625 gives 48px. While consuming, the variable is set to 0, but the class is
            // still added.
            val cssInset = if (consumingState.value) 0 else (reservedBottomPxState.intValue / view.scale).toInt()
            view.evaluateJavascript(
                    "document.documentElement.classList.add('famapp-native');document.documentElement.style.setProperty('--famapp-native-bottom','$cssInset" +
                            "px')",
                    null
            )
        }
        // Restoration runs only when browsingLocation yields a location for this load.
        browsingLocation(webView, trustedUri, location)?.let { publishedLocation ->
            restoreBrowsingLocation(
                    returnPage,
                    trustedUri,
                    restoredState,
                    consumingState,
                    rememberedPageState,
                    view,
                    publishedLocation,
            )
        }
    }

    override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
    ): Boolean {
        // App destinations are handled natively, and returning true keeps the WebView from loading
        // them.
        destination(vm, request.url)?.let {
            navigate(it)
            return true
        }
        val external = request.url.scheme != trustedUri.scheme ||
                request.url.host != trustedUri.host ||
                request.url.port != trustedUri.port
        // Hand tapped external https links to other apps unless they carry credentials
        if (
                external &&
                        request.isForMainFrame &&
                        request.hasGesture() &&
                        request.url.scheme == "https" &&
                        request.url.userInfo == null &&
                        !Regex("(?i)(api_key|access_token|token)=").containsMatchIn(request.url.query ?: "")
        ) {
            // runCatching swallows the failure when no app can take the link, such as
            // ActivityNotFoundException.
            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
        }
        // Every external request is kept out of the WebView, whether or not it was handed to
        // another app.
        return external
    }

    override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail
    ): Boolean {
        // Returning true tells the system the app handled the renderer loss, so the app process
        // survives. The dead WebView cannot be reused, so webState is cleared.
        errorState.value = context.fc("videos_error")
        vm.clearVideoWorkspace()
        webState.value = null
        return true
    }

    override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            sslError: SslError
    ) {
        // Cancelling refuses the connection, so certificate errors are never bypassed.
        handler.cancel()
        errorState.value = context.fc("videos_error")
    }

    override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            problem: WebResourceError
    ) {
        // Subresource failures are ignored; only a failed main-frame load shows the error.
        if (request.isForMainFrame) errorState.value = context.fc("videos_error")
    }
}

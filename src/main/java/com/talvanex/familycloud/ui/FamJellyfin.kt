/*
 * Hosts the family video web app in a WebView as a Compose screen, with the app's navigation
 * around it. FamJellyfinScreen either reuses a warmed WebView kept on the view model or asks the
 * service for a launch URL, checks it, and loads it. A JavaScript bridge feeds page events back
 * into Compose state. Playback sets `consuming`, which hides all chrome. Scroll deltas collapse or
 * expand the dock, page changes bump `frameVersion` so a backdrop strip is recaptured, and a 401
 * bumps `revision`, which resets every revision-keyed state and relaunches. Section chips move the
 * page by changing its hash, first looking up a library id whose answer returns through the bridge
 * matched by token.
 */
package com.talvanex.familycloud.ui

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * Matches either a bare 32-hex-digit id or the dashed 8-4-4-4-12 form, ignoring case. It is used
 * with matches(), so the whole returned id must fit; an id with a stray character falls to the
 * retry message instead of being put into a route.
 */
private val videoLibraryId = Regex("(?i)[0-9a-f]{32}|[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}")

/**
 * Changes only the page's hash, so the web app routes inside the loaded document without a reload.
 * It does nothing when the view has no URL, when trustedVideoUri rejects it, or when the path is
 * outside /web/, so no script runs on other pages.
 */
private fun openVideoSection(view: WebView, section: VideoSection, libraryId: String? = null) {
    val source = view.url ?: return
    val current = Uri.parse(source)
    if (!trustedVideoUri(current) || current.path.orEmpty().let { path ->
            !path.startsWith("/web/")
        }) return
    // With no id the fragment route is "/" plus section.route. With an id, topParentId and
    // collectionType are added as a query inside the fragment, not as a real URL query.
    val route = when (libraryId) {
        null -> "/${section.route}"
        else -> "/${section.route}?topParentId=$libraryId&collectionType=${section.collection}"
    }
    // Setting an equal hash again would fire a redundant hashchange, which the injected observer
    // reports as a scroll reset. JSONObject.quote turns the route into a quoted, escaped
    // JavaScript string literal.
    if (current.encodedFragment != route) {
        view.evaluateJavascript("location.hash = ${JSONObject.quote(route)}", null)
    }
}

/**
 * Runs fetch inside the page, so it uses the page's own origin and session. It answers through
 * FamAppMedia.libraryResult with the request token and 'found' plus the id, 'missing', 'expired'
 * on 401, or 'error'. After 10000 ms the controller aborts the fetch, which lands in catch as
 * 'error', and finally always clears the timer. Only the first view whose CollectionType equals
 * the section's collection is taken.
 */
private fun lookUpVideoLibrary(view: WebView, request: VideoLibraryRequest) = view.evaluateJavascript(
    """
        (async () => {
            const finish = (status, id = '') => window.FamAppMedia?.libraryResult('${request.token}', status, id);
            const controller = new AbortController();
            const timeout = setTimeout(() => controller.abort(), 10000);
            try {
                const response = await fetch('/UserViews?includeExternalContent=false', {signal: controller.signal});
                if (response.status === 401) return finish('expired');
                if (!response.ok) return finish('error');
                const {Items} = await response.json();
                const library = Items.find(item => item.CollectionType === '${request.section.collection}');
                if (library) finish('found', library.Id);
                else finish('missing');
            } catch {
                finish('error');
            } finally {
                clearTimeout(timeout);
            }
        })()
        """.trimIndent(),
    null
)

/**
 * Keeps one WebView session per (revision, itemId) pair: most state below is remembered with those
 * keys, so bumping revision by reload, retry, reconnect or an expired lookup throws it away and
 * runs the launch effect again. A non-null itemId opens that item's details page and skips
 * restoring the last browsing page. pending and admin are only passed on to the navigation and the
 * add-media label.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FamJellyfinScreen(
    vm: AppViewModel,
    itemId: String?,
    pending: Int,
    admin: Boolean,
    navigate: (Destination) -> Unit,
    all: () -> Unit
) {
    val context = LocalContext.current
    val frame = rememberAppContentLayer()
    // Walks the ContextWrapper chain down to the hosting Activity. When none is found the window
    // is null and the backdrop effect never starts.
    val window = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull()
            ?.window
    }
    val safeBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val imeVisible = WindowInsets.isImeVisible
    val navigation = LocalFamStyle.current.navigation
    val motion = LocalDockMotion.current
    // Scroll distance summed in one direction only; onScroll resets it when the sign flips.
    var scrollTravel by remember { mutableFloatStateOf(0f) }
    // Saveable, so the last browsing page survives recreation; it also decides which section chip
    // looks selected.
    val locationState = rememberSaveable { mutableStateOf<String?>(null) }
    var location by locationState
    var revision by remember { mutableIntStateOf(0) }
    // Captured once per revision and item. It is null when an item is opened, so the details page
    // is not overridden by an old page.
    val savedLocation = remember(revision, itemId) { if (itemId == null) location else null }
    // Starts true when there is nothing to restore, so restoreBrowsingLocation just records pages
    // from the start.
    val restoredState = remember(revision, itemId) { mutableStateOf(savedLocation == null) }
    val errorState = remember(revision, itemId) { mutableStateOf<String?>(null) }
    var error by errorState
    var url by remember(revision, itemId) { mutableStateOf<String?>(null) }
    val webState = remember(revision, itemId) { mutableStateOf<WebView?>(null) }
    var web by webState
    var libraryRequest by remember(revision, itemId) { mutableStateOf<VideoLibraryRequest?>(null) }
    // Keyed only on itemId, so it survives the revision bump after an expired lookup and the retry
    // message stays visible. The reload button clears it on purpose before bumping revision.
    var sectionMessage by remember(itemId) { mutableStateOf<String?>(null) }
    var backdrop by remember(revision, itemId) { mutableStateOf<Bitmap?>(null) }
    var backdropOrigin by remember { mutableStateOf(Offset.Zero) }
    val bottomPxState = remember { mutableIntStateOf(0) }
    var bottomPx by bottomPxState
    var webSize by remember { mutableStateOf(IntSize.Zero) }
    // Reset whenever the view or its size changes. In between it only grows (maxOf below), so a
    // dock that briefly measures smaller does not shrink the page's reserved space.
    val reservedBottomPxState = remember(web, webSize) { mutableIntStateOf(0) }
    var reservedBottomPx by reservedBottomPxState
    val frameVersionState = remember { mutableIntStateOf(0) }
    var frameVersion by frameVersionState
    // Taken once; a warmed workspace is reused only if it was created under this same session
    // token.
    val sessionKey = remember { vm.service.sessionToken() }
    // Keyed on revision and only filled while revision is 0, so every reload after the first entry
    // builds a fresh launch instead of reusing.
    var reusable by remember(revision) { mutableStateOf<WebView?>(null) }
    val consumingState = remember { mutableStateOf(false) }
    var consuming by consumingState
    val fullScreenState = remember { mutableStateOf<View?>(null) }
    var fullScreen by fullScreenState
    val fullCallbackState = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    var fullCallback by fullCallbackState

    // Closes any full-screen view and clears url and error first, so the loading view shows until
    // the new URL is ready.
    LaunchedEffect(revision, itemId) {
        fullCallback?.onCustomViewHidden()
        fullCallback = null
        fullScreen = null
        consuming = false
        url = null
        error = null
        try {
            // Only the first run waits for warm-up and considers reuse. The regex also rejects
            // pages whose address carries credential-like parameters, a player, or a login or
            // server-selection route.
            if (revision == 0) {
                vm.awaitVideoWarmup()
                // Only reuse a warmed workspace that is still on a safe, non-player page.
                reusable = if (vm.videoWorkspaceSession == sessionKey && !vm.videoWarmFailed) {
                    vm.videoWorkspace?.takeIf { workspace ->
                        val current = workspace.url ?: ""
                        val parsed = Uri.parse(current)
                        trustedVideoUri(parsed) &&
                            (parsed.path.orEmpty().startsWith("/web/") || (itemId == null && parsed.path == "/enter")) &&
                            !Regex("(?i)(api_key|access_token|token|code|password)=|videoPlayer|audioPlayer|#/?(?:login|selectserver|addserver)")
                                .containsMatchIn(current)
                    }
                } else {
                    null
                }
            }
            // On reuse the URL is the workspace's current page. The factory then skips loadUrl and
            // opens the item or restores the saved page instead.
            reusable?.let { workspace ->
                url = workspace.url
                return@LaunchedEffect
            }
            // Drops any warmed workspace before a fresh launch, so it is not picked up later.
            vm.clearVideoWorkspace()
            val result = offMain { vm.service.videoLaunch(itemId) }
            val entry = result.str("url")
            val uri = Uri.parse(entry)
            // Accepts only an https URL on the expected host with the default port, no user info
            // and the exact path /enter. Otherwise check throws with the localized message, which
            // the catch below shows.
            check(
                uri.scheme == "https" &&
                    uri.host == "videos.family.example" &&
                    uri.port == -1 &&
                    uri.userInfo == null &&
                    uri.path == "/enter"
            ) { context.fc("videos_error") }
            url = entry
        } catch (caught: CancellationException) {
            throw caught
        } catch (caught: Exception) {
            error = caught.message ?: context.fc("videos_error")
        }
    }

    // Restarts when the view, consuming or the size changes. It exits at once while media plays or
    // before the view has a size.
    LaunchedEffect(web, consuming, webSize) {
        val view = web ?: return@LaunchedEffect
        if (consuming || window == null || webSize.width <= 0 || webSize.height <= 0) return@LaunchedEffect
        // Polls every 16 ms until the view is laid out, since the capture needs real dimensions.
        while (view.width <= 0 || view.height <= 0) delay(16)
        // The strip is 260 dp in pixels, capped at the view height. With density 2.75 that is 715
        // px, and on a 600 px tall view it becomes 600.
        val height = (view.resources.displayMetrics.density * 260).toInt().coerceAtMost(view.height)
        // If the capture helper cannot be created, the backdrop stays as it was and nothing is
        // captured in this run.
        val capture = runCatching {
            WebViewBackdrop(window, view.width, view.height, height) { bitmap, x, y ->
                backdrop = bitmap
                backdropOrigin = Offset(x.toFloat(), y.toFloat())
            }
        }.getOrNull() ?: return@LaunchedEffect
        try {
            // Example: seenVersion -1 differs from frameVersion 0, so pendingCaptures is 2. Three
            // successful captures drop it to -1 with captures at 3, and the loop then idles. A
            // later frameVersion change sets it back to 2 for two more captures. Failed captures
            // count for nothing and are retried on the next 50 ms tick.
            var seenVersion = -1
            var captures = 0
            var pendingCaptures = 0
            while (isActive && !consuming) {
                delay(50)
                if (seenVersion != frameVersion) pendingCaptures = 2
                // Capture a few frames at start, then only after the page reports a change.
                if ((pendingCaptures > 0 || captures < 3) && capture.capture(view)) {
                    seenVersion = frameVersion
                    captures++
                    pendingCaptures--
                }
            }
        } finally {
            // Runs on cancellation too, so the capture is released whenever web, consuming or size
            // changes.
            capture.close()
        }
    }

    // Tells the page how much of its bottom the dock covers, through the famapp-native class and
    // the --famapp-native-bottom CSS variable. Device pixels are divided by view.scale to get CSS
    // pixels: 330 px at scale 2.75 gives 120px. While media plays 0 is sent. The script writes
    // only values that differ.
    LaunchedEffect(web, bottomPx, consuming) {
        if (bottomPx > 0) {
            web?.let { view ->
                reservedBottomPx = maxOf(reservedBottomPx, bottomPx)
                val bottom = if (consuming) 0 else (reservedBottomPx / view.scale).toInt()
                view.evaluateJavascript(
                    "(()=>{const d=document.documentElement;if(!d.classList.contains('famapp-native'))d.classList.add('famapp-native');if(d.style.getPropertyValue('--famapp-native-bottom')!=='${bottom}px')d.style.setProperty('--famapp-native-bottom','${bottom}px')})()",
                    null
                )
            }
        }
    }

    // Back first closes full screen, then goes back in the page history, and only then leaves for
    // home.
    BackHandler {
        if (fullScreen != null) {
            fullScreen = null
            fullCallback?.onCustomViewHidden()
            fullCallback = null
        } else if (web?.canGoBack() == true) {
            web?.goBack()
        } else {
            navigate(Destination.HOME)
        }
    }

    // Leaving the screen tells the page its full-screen view is hidden, so it is not left in
    // full-screen mode.
    DisposableEffect(Unit) {
        onDispose {
            fullCallback?.onCustomViewHidden()
        }
    }

    Row(Modifier.fillMaxSize().statusBarsPadding()) {
        // All chrome here and below is hidden while media plays or a full-screen view is shown,
        // giving the WebView the space.
        if (!consuming && fullScreen == null && navigation in listOf("side", "rail")) {
            FamSideNavigation(Destination.VIDEOS, admin, pending, navigation == "rail", navigate)
        }
        Column(Modifier.weight(1f)) {
            if (!consuming && fullScreen == null && navigation == "top") {
                Box(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
                    FamNavigation(Destination.VIDEOS, frame, navigate, all, pending, admin)
                }
            }
            if (!consuming && fullScreen == null) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { navigate(Destination.HOME) }, Modifier.testTag("global:home"), content = ComposableSingletonsFamJellyfinKt.homeIcon)
                    Text(fc("videos"), Modifier.weight(1f), style = FcType.item)
                    // Clears location as well, so the fresh launch does not restore the page being
                    // reloaded.
                    IconButton(
                        onClick = {
                            location = null
                            sectionMessage = null
                            revision++
                        },
                        Modifier.testTag("videos:reload"),
                        content = ComposableSingletonsFamJellyfinKt.reloadIcon
                    )
                    IconButton(onClick = { navigate(Destination.ADD_MEDIA) }, Modifier.testTag("videos:add-media")) {
                        Icon(
                            suiteIcon(Destination.ADD_MEDIA),
                            fc(if (admin) "add_media" else "request_media")
                        )
                    }
                    if (navigation !in listOf("top", "bottom")) {
                        IconButton(onClick = all, modifier = Modifier.testTag("all-apps"), content = ComposableSingletonsFamJellyfinKt.allAppsIcon)
                    }
                    IconButton(onClick = { navigate(Destination.SETTINGS) }, Modifier.testTag("global:settings"), content = ComposableSingletonsFamJellyfinKt.settingsIcon)
                }
            }
            if (!consuming && fullScreen == null) {
                // Uses the fragment up to any '?' without leading slashes. "#/x?topParentId=1"
                // gives "x", which picks the section whose route is "x". An empty fragment picks
                // OVERVIEW. A null location gives null, which selects nothing.
                val current = location?.let { Uri.parse(it).fragment.orEmpty().substringBefore('?').trimStart('/') }
                val selected = VideoSection.entries.firstOrNull { it.route == current }
                    ?: VideoSection.OVERVIEW.takeIf { current == "" }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Repeats the same-page check as openVideoSection before acting. A section
                    // with no collection navigates directly. Otherwise a new request with its own
                    // token replaces the old one, so a late answer to an earlier click is ignored
                    // by the token check in onLibraryResult.
                    VideoSection.entries.forEach { section ->
                        FilterChip(
                            selected = selected == section,
                            onClick = {
                                val view = web
                                val uri = view?.url?.let(Uri::parse)
                                if (view != null && uri != null && trustedVideoUri(uri) &&
                                    uri.path.orEmpty().startsWith("/web/")
                                ) {
                                    sectionMessage = null
                                    if (section.collection == null) {
                                        libraryRequest = null
                                        openVideoSection(view, section)
                                    } else {
                                        val request = VideoLibraryRequest(section)
                                        libraryRequest = request
                                        lookUpVideoLibrary(view, request)
                                    }
                                }
                            },
                            label = { Text(fc(section.label)) },
                            modifier = Modifier.weight(1f).testTag("videos:section:${section.route}"),
                            enabled = web != null && location != null && error == null
                        )
                    }
                }
                sectionMessage?.let {
                    Text(
                        it,
                        Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                        color = p.textSecondary,
                        style = FcType.meta
                    )
                }
            }
            val screen by vm.screen.collectAsState()
            if (!consuming && fullScreen == null) {
                (screen as? Screen.App)?.let { AppUpdateNotice(vm, it) }
            }
            // The backdrop bitmap is drawn at the bottom, twice its pixel height converted to dp,
            // and stretched to the full width.
            Box(Modifier.weight(1f)) {
                Box(
                    Modifier.matchParentSize()
                        .recordAppContent(frame)
                        .background(if (consuming) Color.Black else p.canvas)
                ) {
                    backdrop?.let { bitmap ->
                        val height = with(LocalDensity.current) { (bitmap.height * 2).toDp() }
                        Image(
                            bitmap.asImageBitmap(),
                            null,
                            Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(height),
                            contentScale = ContentScale.FillBounds
                        )
                    }
                }
                // Shows the error with retry first, then a loading view until url is set, and only
                // then the WebView.
                if (error != null) {
                    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(fc("videos"), style = FcType.title)
                        Text(error!!, style = FcType.body)
                        Button(onClick = { revision++ }, content = ComposableSingletonsFamJellyfinKt.retryText)
                        TextButton(onClick = { navigate(Destination.HOME) }, content = ComposableSingletonsFamJellyfinKt.homeText)
                    }
                } else if (url == null) {
                    Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Text(fc("videos_opening"), style = FcType.title)
                        CircularProgressIndicator()
                    }
                } else {
                    // A new revision or item forces a new AndroidView, so the factory runs again
                    // and onRelease gets the old view.
                    key(revision, itemId) {
                        AndroidView(
                            factory = { factoryContext ->
                                val entry = Uri.parse(url!!)
                                (reusable ?: WebView(factoryContext.applicationContext)).apply {
                                    (parent as? ViewGroup)?.removeView(this)
                                    vm.videoWorkspace = this
                                    vm.videoWorkspaceSession = sessionKey
                                    onResume()
                                    web = this
                                    configureVideoDefaults()
                                    layoutParams = ViewGroup.LayoutParams(-1, -1)
                                    // The bridge is created once and kept on the view model. The
                                    // callbacks are set again on every factory run, so they always
                                    // write this composition's state.
                                    val bridge = vm.videoBridge ?: VideoWorkspaceBridge().also {
                                        vm.videoBridge = it
                                        addJavascriptInterface(it, "FamAppMedia")
                                    }
                                    bridge.onViewing = { consuming = it }
                                    bridge.onBackdrop = { frameVersion++ }
                                    bridge.onReconnect = { revision++ }
                                    // A negative delta means scrolling down. Deltas -10 and -10
                                    // reach -20 and collapse the dock. A following +5 flips the
                                    // sign, resets to 0 and gives 5; another +6 reaches 11 and
                                    // expands it.
                                    bridge.onScroll = { delta ->
                                        if (!consuming) {
                                            if (scrollTravel * delta < 0f) scrollTravel = 0f
                                            scrollTravel += delta
                                            if (scrollTravel < -18f) motion?.collapsed = true
                                            if (scrollTravel > 10f) motion?.collapsed = false
                                        }
                                    }
                                    bridge.onScrollReset = {
                                        scrollTravel = 0f
                                        motion?.collapsed = false
                                    }
                                    // Only the answer to the latest request is used. 'found' with
                                    // a valid id navigates. 'expired' shows the retry message and
                                    // relaunches through revision. Any other status, or 'found'
                                    // with a bad id, shows the retry message.
                                    bridge.onLibraryResult = { token, status, id ->
                                        val request = libraryRequest
                                        if (request != null && request.token == token) {
                                            libraryRequest = null
                                            when {
                                                status == "found" && videoLibraryId.matches(id) ->
                                                    openVideoSection(this, request.section, id)
                                                status == "missing" ->
                                                    sectionMessage = context.fc("videos_library_missing")
                                                status == "expired" -> {
                                                    sectionMessage = context.fc("videos_retry_library")
                                                    revision++
                                                }
                                                else -> sectionMessage = context.fc("videos_retry_library")
                                            }
                                        }
                                    }

                                    // Restoring runs at most once per revision; while media
                                    // plays, location keeps the last browsing page.
                                    fun restoreBrowsingLocation(current: String) =
                                        restoreBrowsingLocation(savedLocation.orEmpty(), entry, restoredState, consumingState, locationState, this, current)

                                    // Hiding a video's full screen tells the page it is hidden.
                                    webChromeClient = FullScreenChromeClient(fullScreenState, fullCallbackState)
                                    // App links open the native destination, links to other sites
                                    // the browser; an SSL error cancels, and a gone renderer shows
                                    // the error with retry instead of ending the app.
                                    webViewClient = BrowsingWebViewClient(restoredState, consumingState, this, entry, locationState, frameVersionState,
                                        bottomPxState, reservedBottomPxState, savedLocation.orEmpty(), vm, navigate, context, errorState, webState)
                                    // A fresh view only loads the launch URL. The steps below run
                                    // only for a reused workspace that is already on a page.
                                    if (reusable == null) {
                                        loadUrl(url!!)
                                        return@apply
                                    }
                                    if (itemId != null) {
                                        // Builds the details route from the launch entry's scheme
                                        // and authority, so the item page opens on the same
                                        // origin.
                                        loadUrl("${entry.scheme}://${entry.encodedAuthority}/web/index.html#/details?id=$itemId")
                                    } else {
                                        // Restores from the workspace's current page only when
                                        // browsingLocation accepts it; otherwise the page is left
                                        // as it is.
                                        browsingLocation(this, entry, this.url)?.let { restoreBrowsingLocation(it) }
                                    }
                                    // Reports user scrolling and page changes to the native dock and backdrop.
                                    evaluateJavascript(
                                        """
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
""",
                                        null
                                    )
                                    // The injected observer guards itself with a window flag, so
                                    // running it again is harmless. It forwards scroll deltas only
                                    // within 1800 ms of a touch drag over 6 px, or 500 ms of a
                                    // wheel or scroll key, so scrolling done by the page itself
                                    // does not move the dock. Layout, invalidate and the
                                    // visual-state callback make the moved view redraw once its
                                    // content is ready.
                                    requestLayout()
                                    invalidate()
                                    post {
                                        postVisualStateCallback(1L, object : WebView.VisualStateCallback() {
                                            override fun onComplete(requestId: Long) {
                                                invalidate()
                                            }
                                        })
                                    }
                                    // A 401 from the profile check calls reconnect, which bumps
                                    // revision. That run is no longer revision 0, so it launches
                                    // fresh instead of reusing.
                                    evaluateJavascript(
                                        "fetch('/famapp/profile').then(r=>{if(r.status===401)window.FamAppMedia.reconnect()})",
                                        null
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxSize().onSizeChanged { webSize = it }.testTag("jellyfin-web"),
                            onRelease = { released ->
                                if (vm.videoWorkspace === released) {
                                    released.evaluateJavascript("document.querySelectorAll('video,audio').forEach(v=>v.pause())", null)
                                    released.onPause()
                                    vm.videoBridge?.detach()
                                    released.webViewClient = WebViewClient()
                                    released.webChromeClient = null
                                }
                                if (web === released) web = null
                            }
                        )
                    }
                }
                // The floating dock shows only in bottom-navigation style, with no keyboard, no
                // playback and no full screen. Its measured height becomes bottomPx, which the
                // effect above turns into the page's reserved space.
                if (!consuming && fullScreen == null && !imeVisible && navigation !in listOf("top", "side", "rail")) {
                    Popup(
                        alignment = Alignment.BottomCenter,
                        properties = PopupProperties(
                            focusable = false,
                            dismissOnBackPress = false,
                            dismissOnClickOutside = false,
                            clippingEnabled = false
                        )
                    ) {
                        val dockFrame = rememberAppContentLayer()
                        // Runs after every recomposition, so the dock layer always uses the latest
                        // backdrop origin.
                        SideEffect { dockFrame.origin.value = backdropOrigin }
                        Box(
                            Modifier.fillMaxWidth()
                                .onSizeChanged { bottomPx = it.height }
                                .drawWithContent {
                                    backdrop?.let { bitmap ->
                                        val image = bitmap.asImageBitmap()
                                        // Records the backdrop at twice its size, matching the
                                        // doubled height used for the image behind the page.
                                        dockFrame.layer.record(IntSize(image.width * 2, image.height * 2)) {
                                            drawImage(image, dstSize = IntSize(image.width * 2, image.height * 2))
                                        }
                                    }
                                    drawContent()
                                }
                                .padding(bottom = safeBottom)
                                .padding(horizontal = 14.dp, vertical = 10.dp)
                        ) {
                            FamNavigation(Destination.VIDEOS, dockFrame, navigate, all, pending, admin)
                        }
                    }
                }
            }
        }
    }
    // Shows the custom view handed over by FullScreenChromeClient. Dismissing it does the same as
    // back: clear the view, then tell the page it is hidden.
    if (fullScreen != null) {
        Dialog(
            onDismissRequest = {
                fullScreen = null
                fullCallback?.onCustomViewHidden()
                fullCallback = null
            },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false
            )
        ) {
            AndroidView({ fullScreen!! }, Modifier.fillMaxSize().background(Color.Black))
        }
    }
}

// Maps a link on the app's own site to the native destination that shows it.
internal fun destination(vm: AppViewModel, target: Uri): Destination? {
    val base = Uri.parse(vm.service.baseUrl)
    // Scheme, host and port must all match the service base. A port of -1 means the default port,
    // and it matches only another -1.
    if (target.scheme != base.scheme || target.host != base.host || target.port != base.port) return null
    // Example: "/files.html?space=family" gives FAMILY, "/home.html#music" gives MUSIC, and an
    // unknown fragment on "/" gives HOME. A null path or an unknown path gives null.
    return when (target.path ?: return null) {
        "/add-media.html" -> Destination.ADD_MEDIA
        "/files.html" -> if (target.getQueryParameter("space") == "family") Destination.FAMILY else Destination.FILES
        "/gallery.html" -> Destination.PHOTOS
        "/admin.html" -> Destination.ADMIN
        "/", "/home.html" -> when (target.fragment) {
            "music" -> Destination.MUSIC
            "documents" -> Destination.DOCUMENTS
            "settings" -> Destination.SETTINGS
            "audiobooks" -> Destination.BOOKS
            else -> Destination.HOME
        }
        else -> null
    }
}

// Path, query and fragment of a same-origin web page that is safe to restore.
@Suppress("UNUSED_PARAMETER")
internal fun browsingLocation(webView: WebView, trustedUri: Uri, current: String?): String? {
    // Accepts only pages on the trusted origin under /web/
    // that carry no credential-like parameter or player route.
    // It returns the encoded path, query and fragment, such as
    // "/web/index.html#/home".
    val parsed = runCatching { Uri.parse(current) }.getOrNull() ?: return null
    if (parsed.scheme != trustedUri.scheme || parsed.host != trustedUri.host || parsed.port != trustedUri.port) return null
    if (!parsed.path.orEmpty().startsWith("/web/")) return null
    // Tested on the whole raw address, so a match in the query or the fragment counts:
    // "/web/index.html#/videoPlayer" gives null.
    if (Regex("(?i)(api_key|access_token|token|code|password)=|videoPlayer|audioPlayer")
            .containsMatchIn(current.orEmpty())
    ) return null
    // Parts stay encoded. For "/web/index.html#/x?topParentId=1" the '?' lies inside the fragment,
    // so encodedQuery is null and the result is "/web/index.html#/x?topParentId=1".
    return parsed.encodedPath.orEmpty() +
        (parsed.encodedQuery?.let { "?$it" } ?: "") +
        (parsed.encodedFragment?.let { "#$it" } ?: "")
}

/**
 * Restores the page the workspace was last on, once: when [returnPage] is another page than
 * [current], it is loaded and nothing is remembered until it finishes. After that [current] is
 * remembered, except while media plays ([consumingState]), so the last browsing page is kept.
 */
internal fun restoreBrowsingLocation(
    returnPage: String,
    trustedUri: Uri,
    restoredState: MutableState<Boolean>,
    consumingState: MutableState<Boolean>,
    rememberedPageState: MutableState<String?>,
    view: WebView,
    current: String,
) {
    // The flag is set before loading. The finished callback of the restored page therefore falls
    // through to the recording step instead of loading again.
    if (!restoredState.value) {
        restoredState.value = true
        if (returnPage.isNotEmpty() && returnPage != current) {
            // Only the path onward comes from returnPage; scheme and authority always come from
            // trustedUri.
            view.loadUrl("${trustedUri.scheme}://${trustedUri.encodedAuthority}$returnPage")
            return
        }
    }
    if (!consumingState.value) rememberedPageState.value = current
}

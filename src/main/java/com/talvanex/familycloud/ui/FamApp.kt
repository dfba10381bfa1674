/*
 * FamApp is the root of the UI. It collects the view model's screen state, builds the theme from
 * the saved style or an unsaved draft, and sends errors from the view model, the player hub and
 * style saving to one snackbar host. Each frame, a pre-draw listener measures the keyboard and the
 * bottom bars. It uses them to set how far the snackbar must rise and to refresh
 * FrameMotion.state. On wide windows a side rail sits beside the content, and the content switches
 * between server picker, sign-in and the app stage. The rest of the file holds shared pieces:
 * rail, bar, heading, panel, loading box, tile, and the sign-in and password screens, which call
 * back into the view model.
 */
package com.talvanex.familycloud.ui

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.ImageLoader
import coil3.Uri
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.talvanex.familycloud.R
import com.talvanex.familycloud.data.PlayerHub
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/** Root composable: theme, image loader, error snackbars, and sign-in ⇄ app. */
@Composable fun FamApp(vm: AppViewModel) {
    // The context is used to read and save the style, and to build the text for save-failure
    // snackbars.
    val context = LocalContext.current
    val screen by vm.screen.collectAsState()
    // A single host serves view-model errors, player-hub errors and style-save failures.
    // showSnackbar suspends until the current message ends, so several messages queue instead of
    // overlapping.
    val snack = remember { SnackbarHostState() }
    // This is written only by the pre-draw listener below. 0.dp means no floating controls need
    // clearing, and the snackbar keeps its default inset.
    var snackOverlap by remember { mutableStateOf(0.dp) }
    val scope = rememberCoroutineScope()
    // Theme: the saved style, optionally overridden by an unsaved draft.
    val savedState = remember { mutableStateOf(readFamStyle(context)) }
    var saved by savedState
    // The Saver stores "no draft" as the literal string "null". Restoring turns that back into
    // null. If a stored draft fails to decode, the draft also becomes null, so the theme falls
    // back to the saved style.
    val draftState = rememberSaveable(stateSaver = Saver<FamStyle?, String>(
        save = { it?.let { style -> Json.encodeToString(FamStyle.serializer(), style) } ?: "null" },
        restore = { encoded -> if (encoded == "null") null else runCatching { Json.decodeFromString(FamStyle.serializer(), encoded) }.getOrNull() },
    )) { mutableStateOf<FamStyle?>(null) }
    var draft by draftState
    // Coil's singleton loader fetches Uri requests with the view model's HTTP client. The client
    // is passed as a lambda, so it is read when the fetcher needs it rather than when this line
    // runs.
    setSingletonImageLoaderFactory { ctx ->
        ImageLoader.Builder(ctx).components {
            add(OkHttpNetworkFetcherFactory({ vm.httpClient }), Uri::class)
        }.build()
    }
    // This is keyed on vm, so collection restarts only if a different view model is passed in.
    LaunchedEffect(vm) {
        vm.errors.collect {
            snack.showSnackbar(
                message = it,
                withDismissAction = true,
                duration = SnackbarDuration.Long,
            )
        }
    }
    // Errors raised by the shared player hub go to the same snackbar.
    LaunchedEffect(Unit) { PlayerHub.error.collect { snack.showErrorSnack(it) } }
    // A draft style, when present, wins over the saved one. This lets a preview restyle the whole
    // app without being saved.
    FamTheme(draft ?: saved) {
        // Feature access is null on every screen except the app. The save callback is not
        // suspending, so a failure launches the snackbar in the remembered scope. A failed save
        // also leaves saved as it was.
        CompositionLocalProvider(
            LocalFeatureAccess provides (screen as? Screen.App)?.me?.access,
            LocalSaveFamStyle provides { style ->
                runCatching { saveFamStyle(context, style) }
                    .onSuccess { saved = style }
                    .onFailure { error -> scope.launch { snack.showFamSaveFailure(context, error) } }
            },
        ) {
        // The role is null on the server picker and sign-in screens. That keeps the admin checks
        // below false there.
        val role = (screen as? Screen.App)?.me?.role
        BoxWithConstraints(Modifier.fillMaxSize().background(P.canvas)) {
        // The width class switches at 600dp. For example, a 411dp-wide phone in portrait is not
        // wide, but a 700dp tablet is.
        val wide = maxWidth >= 600.dp
        // The rail appears only on wide windows, and only when the app screen has offline enabled
        // or the user is an admin.
        val side = wide && (screen as? Screen.App)?.let { it.offlineEnabled || role == "admin" } == true
        Row(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // These casts cannot fail, because side is true only when screen is Screen.App. The rail's
        // badge count is the number of uploads.
        if (side) FamSideNavigation((screen as Screen.App).destination, role == "admin",
            (screen as Screen.App).upload.count(), (screen as Screen.App).sideCollapsed) { vm.navigate(it) }
        // This is the animated snackbar inset. With an overlap, it takes the larger of 84dp and
        // overlap + 20dp: 90dp gives 110dp, and 40dp gives 84dp. With no overlap it rests at 76dp.
        // A spring with no bounce keeps the snackbar from overshooting.
        val bottomSnack by animateDpAsState(if (snackOverlap > 0.dp) maxOf(84.dp, snackOverlap + 20.dp) else 76.dp, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow), label = "snackbarInset")
        // weight(1f) gives the Scaffold whatever width of the row the side rail leaves free.
        Scaffold(Modifier.weight(1f).fillMaxSize(), containerColor = P.canvas,
            snackbarHost = { SnackbarHost(snack, Modifier.carriedPadding(70.dp, 16.dp)) }) { inner ->
        val root = LocalView.current
        // The key includes wide because the listener captures it. Without that key, a change of
        // width class would keep using the old value.
        DisposableEffect(root, wide) {
            // This runs before every frame is drawn. It returns true, so drawing is never held
            // back.
            val collect = android.view.ViewTreeObserver.OnPreDrawListener {
                // rootBottom is the screen y-coordinate of the root view's lower edge.
                val location = IntArray(2); root.getLocationOnScreen(location)
                val rootBottom = location[1] + root.height
                // The IME bottom inset is 0 when the keyboard is hidden or the insets can't be
                // read.
                val ime = androidx.core.view.ViewCompat.getRootWindowInsets(root)
                    ?.getInsets(androidx.core.view.WindowInsetsCompat.Type.ime())?.bottom ?: 0
                // This approximates the keyboard's top edge in screen pixels, clamped at 0, and 0f
                // means no keyboard. For example, a root at y 0 that is 2400px tall, with a 900px
                // IME, gives 1500f.
                val keyboard = if (ime == 0) 0f else maxOf(0, rootBottom - ime).toFloat()
                // This is the Scaffold's bottom content padding in dp. It is compared below
                // against the floating button's height plus its offset.
                val bar = inner.calculateBottomPadding()
                // Button size and offsets are given in dp-like units, and density travels with
                // them. The geometry works out fabTopPx from these values.
                val geometry = FrameMotionGeometry(
                    widthPx = root.width.toFloat(),
                    heightPx = root.height.toFloat(),
                    rootBottomPx = rootBottom.toFloat(),
                    keyboardTopPx = keyboard,
                    density = root.resources.displayMetrics.density,
                    fabSize = 62f,
                    fabBottomOffset = if (wide) 18f else if (keyboard > 0f) 16f else 10f,
                    navigationTopOffset = 68f,
                    hasPersistentBottomBar = vm.persistentChromeRes != null && keyboard <= 0f,
                )
                // This is the clearance in pixels, used only when no keyboard is shown and
                // navigationRes is null. It is 16 when a keyboard is up, the window is wide, or
                // there is no persistent chrome. Otherwise it is density × 76 if 62 + 10 reaches
                // the bar's dp height, else density × 24. For example, a 56dp bar at density 2.75
                // gives 209px.
                val bottomClearance = if (keyboard > 0f || wide || (vm.persistentChromeRes == null)) 16f else geometry.density * if (geometry.fabSize + geometry.fabBottomOffset >= bar.value) 76f else 24f
                // With no keyboard and no navigation resource, the overlap is the distance from
                // the button's top to the root's bottom plus 12px, but at least the clearance. For
                // example, 2400 − 2200 + 12 = 212px is more than 209, so the overlap is about
                // 77dp. On wide windows where the button sits more than 6px above the keyboard
                // top, it is that distance plus 8px. Otherwise it is zero.
                snackOverlap = androidx.compose.ui.unit.Density(root.resources.displayMetrics.density).run { if (keyboard <= 0f && vm.navigationRes == null) maxOf(geometry.rootBottomPx - geometry.fabTopPx + 12f, bottomClearance).toDp() else if (wide && geometry.fabTopPx < geometry.keyboardTopPx - 6f) (geometry.rootBottomPx - geometry.fabTopPx + 8f).toDp() else 0f.toDp() }
                // Motion state is refreshed from the same geometry on every frame, so animations
                // always see the current layout.
                FrameMotion.state = motionState(vm, wide, geometry); true }
            root.viewTreeObserver.addOnPreDrawListener(collect)
            // The listener is removed on dispose. Otherwise the stale closure would keep running
            // against the old wide value.
            onDispose { root.viewTreeObserver.removeOnPreDrawListener(collect) }
        }
        // Descendants read the animated inset rather than the raw overlap, so they move in step
        // with the snackbar.
        CompositionLocalProvider(LocalSnackbarInset provides bottomSnack) {
        // The card flip is keyed on the screen value. Its direction comes from
        // vm.navigatingForward, so going back flips the other way.
        Box(Modifier.fillMaxSize().cardFlip(screen, navigatingForward = vm.navigatingForward)) {
            when (val s = screen) {
                Screen.ServerPicker -> ServerPicker(vm)
                Screen.Splash -> BusyOrError(Remote())
                is Screen.Auth -> FamSignIn(vm, s)
                is Screen.App -> AppStage(vm, s, inner, wide, snack, draftState, savedState)
            }
        }
        }}}
        }}
    }
}

/** Side rail for wide layouts: every allowed destination except movies, TV and settings. */
@Composable fun FamSideNavigation(
    current: Destination, admin: Boolean, pending: Int, collapsed: Boolean, navigate: (Destination) -> Unit,
) {
    // The rail is 72dp wide when collapsed and 120dp when expanded. It scrolls so that every entry
    // stays reachable on short windows.
    Column(
        Modifier.width(if (collapsed) 72.dp else 120.dp).fillMaxHeight().background(P.panel)
            .verticalScroll(rememberScrollState()).navigationBarsPadding().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        val access = LocalFeatureAccess.current
        // Entries follow the declaration order of Destination. Movies, TV and settings are always
        // left out here, even when allowed.
        Destination.entries
            .filter { allowed(it, admin, access) && !listOf(Destination.MOVIES, Destination.TV, Destination.SETTINGS).contains(it) }
            .forEach { destination ->
                Column(
                    Modifier.fillMaxWidth().testTag("side:${destination.key}").clip(RoundedCornerShape(18.dp))
                        .background(if (current == destination) P.accentOn.copy(alpha = 0.15f) else Color.Transparent)
                        .clickable { navigate(destination) }
                        .padding(horizontal = 4.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The label text is also the icon's content description, so a collapsed rail
                    // without labels still describes each entry.
                    Icon(suiteIcon(destination), fc(destination.key), Modifier.size(24.dp), tint = P.accentOn)
                    if (!collapsed) Text(fc(destination.key), maxLines = 1, style = FcType.meta)
                    // Only the admin entry shows a badge, and only when the pending upload count
                    // is above zero.
                    if (destination == Destination.ADMIN && pending > 0) Badge { Text(pending.toString()) }
                }
            }
    }
}

/** The family app mark, with corners scaled to its size. */
@Composable fun Mark(size: Int = 40) {
    // The corner radius is 24% of the size: 40 gives 9.6dp, and the sign-in mark at 68 gives
    // 16.32dp.
    Image(painterResource(R.drawable.famapp_mark), fc("brand"),
        Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.24).dp)))
}

/**
 * A large title with an optional secondary subtitle. Callers can replace the default padding, for
 * example to line up with a list.
 */
@Composable fun PageHeading(
    title: String, subtitle: String? = null,
    padding: PaddingValues = PaddingValues(horizontal = 22.dp, vertical = 16.dp),
) {
    Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = P.text, fontSize = 32.sp, fontWeight = FontWeight.Medium, fontFamily = PlexSans)
        if (subtitle != null) Text(subtitle, color = P.textSecondary, style = FcType.body)
    }
}

/** Raised card whose corner radius follows the user's corner style. */
@Composable fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Any corner value other than "sharp" or "default" falls through to the roundest radius, 26dp.
    val radius = when (LocalFamStyle.current.corners) { "sharp" -> 6; "default" -> 16; else -> 26 }
    Column(
        modifier.fillMaxWidth().raisedSurface(RoundedCornerShape(radius.dp), level = 2).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/** Spinner while loading; otherwise the error (or an empty note) with a retry button. */
@Composable fun BusyOrError(load: Remote, retry: () -> Unit = {}) {
    Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
        // Loading takes precedence, so an error left over from an earlier load stays hidden while
        // a retry runs.
        if (load.loading) CircularProgressIndicator(color = P.accentOn)
        else Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A null error is treated as an empty result, and the "empty" text is shown instead.
            Text(load.error ?: fc("empty"), color = P.textSecondary, style = FcType.body)
            // The retry button is always shown. With the default retry lambda, pressing it does
            // nothing.
            TextButton(retry) { Text(fc("retry")) }
        }
    }
}

@Composable fun SearchField(value: String, onChange: (String) -> Unit, label: String = fc("search")) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 6.dp),
        placeholder = { Text(label) }, singleLine = true, shape = RoundedCornerShape(18.dp))
}

@Composable fun SuiteTile(to: Destination, tag: String = "suite", onClick: () -> Unit) {
    // The test tag is "<tag>:<key>", for example "suite:photos". The tile keeps at least 78dp of
    // height even with a short label.
    Column(
        Modifier.fillMaxWidth().testTag("$tag:${to.key}").raisedSurface(RoundedCornerShape(23.dp))
            .clickable(onClick = onClick).padding(16.dp).heightIn(min = 78.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon has no content description because the label directly below names the tile.
        Icon(suiteIcon(to), null, Modifier.size(27.dp), tint = P.accentOn)
        Text(fc(to.key), maxLines = 1, overflow = TextOverflow.Ellipsis, style = FcType.item)
    }
}

/** Phone navigation bar: pinned destinations plus an “All apps” entry, or the connected
 *  bar for the workspace and bottom navigation styles. */
@Composable fun FamNavigation(
    current: Destination, frame: AppContentFrame, navigate: (Destination) -> Unit, all: () -> Unit,
    pending: Int, admin: Boolean = false,
) {
    // Both connected styles hand off completely to ConnectedNavigation and return early. Nothing
    // below runs for them.
    if (listOf("workspace", "bottom").contains(LocalFamStyle.current.navigation)) {
        ConnectedNavigation(current, frame, navigate, all, pending, admin)
        return
    }
    // The backdrop radius is the 28dp clip converted to pixels, so the lens effect follows the
    // same rounded outline.
    val radius = with(LocalDensity.current) { 28.dp.toPx() }
    val access = LocalFeatureAccess.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(28.dp)).lensBackdrop(frame, radius)
            .glassChrome(RoundedCornerShape(28.dp)).padding(7.dp),
        horizontalArrangement = Arrangement.SpaceAround,
    ) {
        // Pinned keys keep the user's order. A key with no matching destination, or one that
        // allowed() rejects, is silently dropped.
        LocalFamStyle.current.pinned
            .mapNotNull { key -> Destination.entries.firstOrNull { it.key == key && allowed(it, admin, access) } }
            .take(if (LocalFamStyle.current.navigation == "workspace") 5 else 4)
            .forEach { destination ->
                Column(
                    Modifier.weight(1f).testTag("nav:${destination.key}").clip(RoundedCornerShape(19.dp))
                        .background(if (current == destination) P.accentOn.copy(alpha = 0.16f) else Color.Transparent)
                        .clickable { navigate(destination) }
                        .padding(vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                ) {
                    Icon(suiteIcon(destination), null, Modifier.size(22.dp),
                        tint = if (current == destination) P.accentOn else P.textSecondary)
                    Text(fc(destination.key), color = P.text, fontSize = 10.sp)
                }
            }
        // The "All apps" entry carries the pending count in its label. For example, 3 pending
        // shows the all-apps text followed by " · 3".
        if (LocalFamStyle.current.navigation != "workspace") {
            Column(
                Modifier.weight(1f).testTag("all-apps").clickable(onClick = all).padding(vertical = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(FcIcons.you, null, Modifier.size(22.dp), tint = P.textSecondary)
                Text(if (pending > 0) fc("all_apps") + " · " + pending else fc("all_apps"), fontSize = 10.sp)
            }
        }
    }
}

// region sign in

/** Minimal sign-in: the family mark, one line, email + password, one primary action,
 *  and a quiet way to forget a known account and use someone else's e-mail. */
@Composable fun FamSignIn(vm: AppViewModel, s: Screen.Auth) {
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    var confirmSwitch by remember { mutableStateOf(false) }
    // Confirming closes the dialog first, then calls vm.signOut(). Per the dialog text, that
    // clears the saved session.
    if (confirmSwitch) AlertDialog(
        onDismissRequest = { confirmSwitch = false },
        confirmButton = { TextButton({ confirmSwitch = false; vm.signOut() }) { Text("Forget") } },
        dismissButton = { TextButton({ confirmSwitch = false }) { Text("Cancel") } },
        title = { Text("Use another account?") },
        text = { Text("This clears the saved session from this phone.") },
    )
    // The e-mail is saveable, so it survives configuration changes. It starts from the known user,
    // or is empty.
    var user by rememberSaveable { mutableStateOf(s.knownUser ?: "") }
    // The password uses plain remember, so it is never written into saved instance state.
    var pass by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(P.accentOn.copy(alpha = 0.12f), P.canvas)))
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(30.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Spacer(Modifier.height(48.dp))
        Mark(68)
        Text(fc("signin_title"), color = P.text, fontFamily = PlexSans,
            fontSize = 42.sp, lineHeight = 47.sp, fontWeight = FontWeight.Medium)
        Text(fc("signin_sub"), color = P.textSecondary, style = FcType.body)
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(),
            label = { Text(fc("email")) }, singleLine = true,
            shape = RoundedCornerShape(18.dp))
        OutlinedTextField(pass, { pass = it }, Modifier.fillMaxWidth(),
            label = { Text(fc("password")) }, singleLine = true,
            shape = RoundedCornerShape(18.dp),
            visualTransformation = PasswordVisualTransformation())
        // Focus is cleared and the keyboard hidden before signing in. Only the e-mail is trimmed.
        // The password field is emptied after signIn returns, whatever the outcome.
        Button({ focus.clearFocus(); keyboard?.hide(); vm.signIn(user.trim(), pass).also { pass = "" } }, Modifier.fillMaxWidth().height(56.dp),
            enabled = user.isNotBlank() && pass.isNotBlank(), shape = RoundedCornerShape(18.dp)) {
            Text(fc("sign_in"))
        }
        s.error?.let { Text(it, color = P.danger, style = FcType.body, modifier = Modifier.testTag("auth:error")) }
        // This link appears only when a known account is stored. It opens the confirmation dialog
        // instead of signing out at once.
        if (s.knownUser != null) TextButton({ focus.clearFocus(); keyboard?.hide(); confirmSwitch = true }) { Text("Use another account") }
        // The server host is shown so the user can see which server this sign-in goes to.
        Text(vm.serverHost, color = P.muted, style = FcType.meta)
    }
}

/** Change-password screen. */
@Composable fun PasswordScreen(vm: AppViewModel, onDone: (() -> Unit)? = null) {
    val ctx = LocalContext.current; val scope = rememberCoroutineScope()
    var cur by remember { mutableStateOf("") }; var new by remember { mutableStateOf("") }
    var conf by remember { mutableStateOf("") }; var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())
            .padding(26.dp), verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The heading key depends on whether a completion callback was supplied.
        PageHeading(fc(if (onDone == null) "password_change" else "account_password_change"))
        // The three fields come from label–value pairs. The index decides the target of each edit:
        // 0 goes to the current password, 1 to the new one, and anything else to the confirmation.
        listOf("current_password" to cur, "new_password" to new, "password_confirm" to conf)
            .forEachIndexed { index, (label, value) ->
                OutlinedTextField(value, { when (index) { 0 -> cur = it; 1 -> new = it; else -> conf = it } },
                    label = { Text(fc(label)) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
        // An empty err still takes up a line, but shows nothing.
        Text(err, color = P.danger)
        // A mismatch is caught locally, with no request sent. busy disables the button while the
        // request runs and is cleared after success or failure. On success, onDone?.invoke()
        // yields null only when there is no callback, so signOut runs only in that case.
        Button({ if (new != conf) { err = ctx.fc("password_mismatch") } else { busy = true; scope.launch {
            vm.changePassword(cur, new).onSuccess { onDone?.invoke() ?: vm.signOut() }.onFailure { err = it.message ?: ctx.fc("save_failed") }
            busy = false
        } } }, enabled = !busy) { Text(fc("save")) }
        // Playback is stopped before signing out, so audio doesn't carry on after the session
        // ends.
        TextButton({ PlayerHub.stop(); vm.signOut() }) { Text(fc("sign_out")) }
    }
}
// endregion

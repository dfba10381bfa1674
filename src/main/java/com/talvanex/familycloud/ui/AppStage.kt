package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.data.PlayerHub

/**
 * The signed-in frame. A password the server wants changed comes first; otherwise the current
 * destination fills the frame above the navigation bar, which the side rail replaces on wide
 * windows. "All apps" lays every destination the account may open out as tiles.
 */
@Composable fun AppStage(vm: AppViewModel, s: Screen.App, inner: PaddingValues, wide: Boolean, snack: SnackbarHostState, draft: MutableState<FamStyle?>) {
    if (s.me.mustChangePassword) { PasswordScreen(vm); return }
    // The first-run walkthrough, once per account on this phone, before the frame.
    if (s.onboarding) { Box(Modifier.fillMaxSize().padding(inner)) { FamSetup(vm, s.me) }; return }
    val frame = rememberAppContentLayer()
    var allApps by rememberSaveable { mutableStateOf(false) }
    val open = { to: Destination -> allApps = false; vm.navigate(to) }
    // Back closes "All apps", then returns to Home from any other destination.
    BackHandler(allApps || s.destination != Destination.HOME) { if (allApps) allApps = false else vm.navigate(Destination.HOME) }
    // The photo viewer opens over the whole frame, navigation included.
    var photo by remember { mutableStateOf<kotlinx.serialization.json.JsonElement?>(null) }
    // The cloud file opened from Files; FamDocumentViewer shows it over the frame until closed.
    var document by remember { mutableStateOf<FileView?>(null) }
    // The video title open over its library; the full player covers the frame while it is up.
    var media by remember(s.destination) { mutableStateOf<Pair<String, kotlinx.serialization.json.JsonElement>?>(null) }
    val fullPlayer = remember { mutableStateOf(false) }
    val playing by PlayerHub.current.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    BackHandler(media != null) { media = null }
    Box(Modifier.fillMaxSize().padding(inner)) {
        Column(Modifier.fillMaxSize().recordAppContent(frame)) {
            if (allApps) AllApps(s.me, open)
            else if (s.showActivity) FamTransfers(vm)
            else when (s.destination) {
                Destination.HOME -> FamHome(vm, s.me, s.upload.size, open, { _, _ -> open(Destination.VIDEOS) }, onOpen = { vm._errors.tryEmit(it) }, onNotice = { vm._errors.tryEmit(it) }, onStyleChange = LocalSaveFamStyle.current)
                Destination.PHOTOS -> FamPhotos(vm, s.me.id, openItem = { photo = it }, onNotice = { vm._errors.tryEmit(it) }, onPhotosLoaded = { vm.lastPhotoCollection[s.me.id] = it })
                Destination.FILES, Destination.FAMILY, Destination.DOCUMENTS -> FamFiles(vm, s, s.destination, { vm._errors.tryEmit(it) }, { document = it })
                Destination.ADMIN -> if (s.me.isAdmin) FamAdmin(vm, { vm._errors.tryEmit(it) }, onDestination = open)
                Destination.SETTINGS -> SettingsStage(vm, s.me, draft, { vm.navigate(Destination.HOME) }, { photo = it }) { vm._errors.tryEmit(it) }
                Destination.STORAGE -> FamStorage(vm, { vm._errors.tryEmit(it) }, s.me.isAdmin)
                Destination.ADD_MEDIA -> FamAddMedia(vm, s.me.isAdmin, { vm._errors.tryEmit(it) })
                Destination.REQUESTS -> FamRequests(vm, { vm._errors.tryEmit(it) }, s.me.isAdmin)
                // The video workspace: the media server's own pages, entered through the link the server gives.
                Destination.VIDEOS -> FamJellyfinScreen(vm, null, 0, s.me.isAdmin, open) { allApps = true }
                Destination.MOVIES, Destination.TV -> media.let { m ->
                    if (m != null) FamMediaDetail(vm, m.first, m.second, WatchHandler(scope, vm, context, fullPlayer, snack)) { vm._errors.tryEmit(it) }
                    else FamLibrary(vm, if (s.destination == Destination.MOVIES) "movie" else "tv") { _, item -> media = "library" to item }
                }
                Destination.MUSIC, Destination.BOOKS -> FamAudio(vm, if (s.destination == Destination.MUSIC) "music" else "books", { fullPlayer.value = true }, { vm._errors.tryEmit(it) }, s.me.isAdmin, allowed(Destination.ADD_MEDIA, s.me.isAdmin, s.me.access))
                else -> PageHeading(fc(s.destination.key), s.me.name)
            }
        }
        // A newer published build shows its banner over the top of the page until reminded or dismissed.
        Box(Modifier.align(Alignment.TopCenter)) { AppUpdateNotice(vm, s) }
        // Settings is a page of its own: its back arrow and its save bar stand where the navigation would.
        if (!wide && s.destination != Destination.SETTINGS) Box(Modifier.align(Alignment.BottomCenter).padding(12.dp)) {
            FamNavigation(s.destination, frame, open, { allApps = true }, s.upload.size, s.me.isAdmin)
        }
        photo?.let { PhotoViewer(vm, it, vm.lastPhotoCollection[s.me.id].orEmpty(), { m -> vm._errors.tryEmit(m) }) { photo = null } }
        document?.let { d -> BackHandler { document = null }; FamDocumentViewer(vm, d) { document = null } }
        // What plays shows above the navigation until it is opened full screen or stopped.
        playing?.let { if (!fullPlayer.value) Box(Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 96.dp)) { MiniPlayer(it) { fullPlayer.value = true } } }
        if (fullPlayer.value) {
            // Leaving the full player pauses a video; music and books keep playing.
            val close = { fullPlayer.value = false; if (playing?.kind == "video") PlayerHub.controller?.pause() }
            BackHandler { close() }
            FamPlayer(close)
        }
    }
}

/** Every destination this account may open, as suite tiles. */
@Composable private fun AllApps(me: com.talvanex.familycloud.core.Me, open: (Destination) -> Unit) {
    PageHeading(fc("all_apps"))
    LazyVerticalGrid(
        GridCells.Adaptive(150.dp), Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 120.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(Destination.entries.filter { allowed(it, me.isAdmin, me.access) }) { to -> SuiteTile(to) { open(to) } }
    }
}

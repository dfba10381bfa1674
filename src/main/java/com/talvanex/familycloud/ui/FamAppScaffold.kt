/*
 * Reads and writes the shared state holders of the signed-in app, and draws the frame that turns
 * them into the visible page and its overlays. FamAppScaffold keeps the current route in a local
 * holder, and its navigate function is the one place here that changes the route, clearing every
 * open overlay and resetting per-page state on the way. Two effects keep that route in step with
 * the view model's destination. A back handler undoes one step at a time, and the frame then
 * stacks the routed page, update banner, navigation, viewers and player in one Box, with later
 * children drawn on top.
 */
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
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.data.PlayerHub
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Each accessor reads or writes one holder that FamAppScaffold receives. Writing a holder makes
 * the composables that read it recompose, which is how the setters below move the screen; internal
 * ones can also be called elsewhere in the module.
 */
internal fun getDestination(state: MutableState<Destination>): Destination = state.value

internal fun getSection(state: MutableState<String>): String = state.value

internal fun getRefreshKey(state: MutableIntState): Int = state.intValue

private fun getTab(state: MutableState<String>): String = state.value

private fun getPreviousDestination(state: MutableState<Destination>): Destination = state.value

private fun getFileView(state: MutableState<FileView?>): FileView? = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, busy: Boolean) {
    state.value = busy
}

internal fun getPendingPair(state: MutableState<Pair<String, JsonElement>?>): Pair<String, JsonElement>? = state.value

internal fun getPhotoElement(state: MutableState<JsonElement?>): JsonElement? = state.value

internal fun getPhotoList(state: MutableState<List<JsonElement>>): List<JsonElement> = state.value

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

internal fun setRefreshing(state: MutableState<Boolean>, refreshing: Boolean) {
    state.value = refreshing
}

internal fun getSelectedFileId(state: MutableState<String?>): String? = state.value

internal fun isDrawerOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDrawerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun getPageIndex(state: MutableIntState): Int = state.intValue

private fun isSearchActive(state: MutableState<Boolean>): Boolean = state.value

internal fun setSearchActive(state: MutableState<Boolean>, active: Boolean) {
    state.value = active
}

internal fun getSearchText(state: MutableState<String>): String = state.value

private fun isDialogOpen(state: MutableState<Boolean>): Boolean = state.value

internal fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}

internal fun getDialogText(state: MutableState<String>): String = state.value

private fun setDestination(state: MutableState<Destination>, destination: Destination) {
    state.value = destination
}

private fun setPreviousDestination(state: MutableState<Destination>, destination: Destination) {
    state.value = destination
}

private fun setSection(state: MutableState<String>, section: String) {
    state.value = section
}

private fun setRefreshKey(state: MutableIntState, key: Int) {
    state.intValue = key
}

private fun setTab(state: MutableState<String>, tab: String) {
    state.value = tab
}

private fun setPendingPair(state: MutableState<Pair<String, JsonElement>?>, pair: Pair<String, JsonElement>?) {
    state.value = pair
}

private fun setSelectedFileId(state: MutableState<String?>, id: String?) {
    state.value = id
}

private fun setPhotoElement(state: MutableState<JsonElement?>, element: JsonElement?) {
    state.value = element
}

private fun setFileView(state: MutableState<FileView?>, view: FileView?) {
    state.value = view
}

/**
 * The signed-in frame: FamAppContent routes the page (through FamAppSectionLambda, which keeps each
 * page's saved state), and the frame draws around it the update banner, the navigation, "All apps"
 * (SuiteTileItem), settings and the video workspace, which the router has no branch for, and what
 * opens over everything: the photo viewer, a document and the player.
 */
@Composable
internal fun FamAppScaffold(
    snack: SnackbarHostState,
    model: AppViewModel,
    screen: Screen,
    currentSection: MutableState<String>,
    refreshKey: MutableIntState,
    previousDestination: MutableState<Destination>,
    currentTab: MutableState<String>,
    pendingPair: MutableState<Pair<String, JsonElement>?>,
    selectedFileId: MutableState<String?>,
    photoElement: MutableState<JsonElement?>,
    fileView: MutableState<FileView?>,
    drawerOpen: MutableState<Boolean>,
    style: MutableState<FamStyle>,
    settingsStyle: MutableState<FamStyle?>,
    inner: PaddingValues,
    wide: Boolean,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Opens on the start page chosen in the style, or home if it names no destination.
    val currentDestination = remember {
        // Uppercasing with Locale.ROOT keeps the match independent of the device language:
        // "settings" becomes SETTINGS. An unknown name such as "foo" makes valueOf throw
        // IllegalArgumentException, which runCatching turns into HOME. Because remember has no
        // key, later changes to the style's start page do not move an open frame.
        mutableStateOf(
            runCatching { Destination.valueOf(style.value.start.uppercase(Locale.ROOT)) }
                .getOrDefault(Destination.HOME)
        )
    }

    // The photo's id is read before the viewer is cleared, so the view model learns which photo
    // was shown last; with no photo open it receives null.
    fun closePhoto() {
        val element = getPhotoElement(photoElement)
        model.setReturnPhotoId(if (element != null) str(element, "id") else null)
        setPhotoElement(photoElement, null)
    }

    // showSnackbar suspends until the message is gone, so it runs in its own coroutine and the
    // caller returns at once.
    fun notice(message: String) {
        scope.launch { snack.showSnackbar(message) }
    }

    fun navigate(destination: Destination) {
        // The hidden photos are locked before the access check, so even a refused move leaves them
        // locked.
        if (getTab(currentTab) == "privacy_hidden") model.lockHiddenPhotos()
        val app = screen as Screen.App
        // Access is checked against the requested destination, so MOVIES is checked as MOVIES even
        // though it lands on VIDEOS. A refusal only shows a message and changes no state.
        if (!allowed(destination, app.me.isAdmin, app.me.access)) {
            notice(fc(context, "feature_disabled"))
            return
        }
        // The page behind settings is saved only on entry from another page. Selecting settings
        // again would otherwise store SETTINGS itself, and its back arrow would lead nowhere.
        if (destination == Destination.SETTINGS && getDestination(currentDestination) != destination) {
            setPreviousDestination(previousDestination, getDestination(currentDestination))
        }
        // Every overlay and the settings draft are dropped, so the new page opens bare.
        setPendingPair(pendingPair, null)
        setSelectedFileId(selectedFileId, null)
        setPhotoElement(photoElement, null)
        setFileView(fileView, null)
        setDrawerOpen(drawerOpen, false)
        settingsStyle.value = null
        // Movies and TV share the videos page.
        val target = when (destination) {
            Destination.MOVIES, Destination.TV -> Destination.VIDEOS
            else -> destination
        }
        setDestination(currentDestination, target)
        // FILES and DOCUMENTS open the "home" space, while FAMILY opens "family".
        if (target in listOf(Destination.FILES, Destination.FAMILY, Destination.DOCUMENTS)) {
            model.openSpace(if (target == Destination.FAMILY) "family" else "home")
        }
        if (target == Destination.ADMIN) {
            setSection(currentSection, "overview")
            // Bumping the key, for example from 3 to 4, gives each entry into admin a new value,
            // even when the section was already "overview".
            setRefreshKey(refreshKey, getRefreshKey(refreshKey) + 1)
        }
        if (target == Destination.SETTINGS) {
            settingsStyle.value = style.value
            setTab(currentTab, "overview")
        }
    }

    // The section is set after navigate, because navigate resets it to "overview" and would
    // overwrite a section set first.
    fun openAdmin(section: String) {
        navigate(Destination.ADMIN)
        setSection(currentSection, section)
    }


    val app = screen as Screen.App
    // fullPlayer and photoCollection live only while composed, while allApps is saveable and
    // survives activity recreation.
    val fullPlayer = remember { mutableStateOf(false) }
    val allApps = rememberSaveable { mutableStateOf(false) }
    val photoCollection = remember { mutableStateOf<List<JsonElement>?>(null) }
    // Holds the saved state of each page, keyed inside FamAppSectionLambda, so leaving a page and
    // coming back restores it.
    val sections = rememberSaveableStateHolder()
    val frame = rememberAppContentLayer()
    // Recomposes whenever PlayerHub's current item changes; null means nothing is playing, which
    // hides both players.
    val playing = PlayerHub.current.collectAsState()
    // Rebuilt whenever screen changes, so the handler never holds an older Screen.App.
    val open = remember(screen) {
        NavigateHandlerAlt(model, screen, context, currentTab, scope, snack, currentDestination, previousDestination, pendingPair,
            selectedFileId, photoElement, fileView, drawerOpen, settingsStyle, currentSection, refreshKey, style)
    }
    // The view model's destination follows the route (navigate moves both), starting with the
    // style's start page; a move made through the view model alone (the side rail, a page's own
    // link) then moves the route after it.
    LaunchedEffect(Unit) { model.navigate(getDestination(currentDestination)) }
    LaunchedEffect(app.destination) {
        // The destination is read from the view model at run time rather than from app. If the
        // screen is no longer an App, nothing happens.
        val now = (model.screen.value as? Screen.App)?.destination ?: return@LaunchedEffect
        // The comparison skips moves the route already made, so a change is applied once and does
        // not loop.
        if (now != getDestination(currentDestination)) { allApps.value = false; open(now) }
    }
    // A page this account may no longer open closes for Home.
    LaunchedEffect(app.me.access, app.me.isAdmin) {
        enforceAccess(screen, currentDestination, fullPlayer, model, context, currentTab, scope, snack, previousDestination, pendingPair,
            selectedFileId, photoElement, fileView, drawerOpen, settingsStyle, currentSection, refreshKey, style)
    }
    // Back closes "All apps"; otherwise it undoes one step (FamAppScreenLambda.onBack), and on Home
    // with nothing open it leaves the app.
    val layered = fileView.value != null || fullPlayer.value || photoElement.value != null || pendingPair.value != null || drawerOpen.value
    BackHandler(allApps.value || layered || getDestination(currentDestination) != Destination.HOME) {
        // "All apps" is checked first, so back closes only it and leaves any layer under it open.
        if (allApps.value) allApps.value = false
        else FamAppScreenLambda.onBack(screen, model, fileView, fullPlayer, playing, photoElement, pendingPair, drawerOpen, currentDestination,
            previousDestination, context, currentTab, scope, snack, selectedFileId, settingsStyle, currentSection, refreshKey, style)
    }
    Box(Modifier.fillMaxSize().padding(inner)) {
        val route = getDestination(currentDestination)
        // A title's page and the activity overlay come before any route (FamAppContent's first branches).
        val routed = drawerOpen.value || (pendingPair.value != null && style.value.detailStyle == "page")
        Column(Modifier.fillMaxSize().recordAppContent(frame)) {
            // "All apps" takes precedence over every route, including a routed title or activity.
            if (allApps.value) {
                PageHeading(fc("all_apps"))
                // Every destination this account may open becomes a tile, MOVIES and TV included.
                val tiles: List<Any> = Destination.entries.filter { allowed(it, app.me.isAdmin, app.me.access) }
                val tile = SuiteTileItem(tiles, currentTab, model, screen, scope, context, currentDestination, previousDestination, photoElement,
                    fileView, settingsStyle, currentSection, refreshKey, allApps, snack, pendingPair, selectedFileId, drawerOpen, style)
                // Adaptive columns are at least 150dp wide. A 400dp screen leaves 356dp after the
                // 22dp sides, and two columns plus spacing need 312dp while three need 474dp, so
                // two columns fit. The 120dp bottom padding lets the last row scroll out from
                // under the navigation drawn over the column.
                LazyVerticalGrid(
                    GridCells.Adaptive(150.dp), Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 22.dp, end = 22.dp, bottom = 120.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
                ) { items(tiles.size) { tile.content(this, it) } }
            } else if (!routed && route == Destination.SETTINGS) {
                // Its back arrow reopens the page saved when settings was entered, and a photo it
                // picks opens in the shared viewer.
                SettingsStage(model, app.me, settingsStyle, { open(getPreviousDestination(previousDestination)) }, { setPhotoElement(photoElement, it) }) { notice(it) }
            } else if (!routed && route == Destination.VIDEOS) {
                // The video workspace: the media server's own pages, at the title opened last.
                // JellyfinPage builds its navigate from the same holders as [open].
                JellyfinPage(
                    vm = model, pending = 0, screen = screen, settingsPage = currentTab, scope = scope, context = context,
                    route = currentDestination, beforeSettings = previousDestination, viewer = photoElement, document = fileView,
                    draft = settingsStyle, adminInitialPage = currentSection, adminEntry = refreshKey, videoItem = selectedFileId,
                    snack = snack, detail = pendingPair, activity = drawerOpen, saved = style, allApps = allApps,
                ).Content()
            } else {
                // Every route without its own branch above, and any routed title or activity, goes
                // to the section router. It receives the upload count and this Box's scope.
                FamAppSectionLambda(sections, currentDestination, model, scope, context, app, app.upload.size, currentTab, previousDestination,
                    photoElement, fileView, settingsStyle, currentSection, refreshKey, this@Box, drawerOpen, pendingPair, style, fullPlayer, snack,
                    selectedFileId, photoCollection)()
            }
        }
        // A newer published build shows its banner over the top of the page until reminded or dismissed.
        Box(Modifier.align(Alignment.TopCenter)) { AppUpdateNotice(model, app) }
        // Settings is a page of its own: its back arrow and its save bar stand where the navigation would.
        if (!wide && route != Destination.SETTINGS) Box(Modifier.align(Alignment.BottomCenter).padding(12.dp)) {
            // The navigation moves through open, and its extra button shows "All apps".
            FamNavigation(route, frame, open, { allApps.value = true }, app.upload.size, app.me.isAdmin)
        }
        // The viewer pages through the collection the photo was opened from. Without one it falls
        // back to this account's last collection in the view model, or an empty list. Closing goes
        // through closePhoto so the return id is kept.
        getPhotoElement(photoElement)?.let { PhotoViewer(model, it, photoCollection.value ?: model.lastPhotoCollection[app.me.id].orEmpty(), { m -> notice(m) }) { closePhoto() } }
        getFileView(fileView)?.let { d -> FamDocumentViewer(model, d) { setFileView(fileView, null) } }
        // What plays shows above the navigation until it is opened full screen or stopped.
        playing.value?.let { if (!fullPlayer.value) Box(Modifier.align(Alignment.BottomCenter).padding(start = 12.dp, end = 12.dp, bottom = 96.dp)) { MiniPlayer(it) { fullPlayer.value = true } } }
        if (fullPlayer.value) {
            // Leaving the full player pauses a video; music and books keep playing.
            val close = { fullPlayer.value = false; if (playing.value?.kind == "video") PlayerHub.controller?.pause() }
            // This handler is composed after the frame's own, so while the full player is open it
            // takes back first and closes just the player.
            BackHandler { close() }
            FamPlayer(close)
        }
    }
}

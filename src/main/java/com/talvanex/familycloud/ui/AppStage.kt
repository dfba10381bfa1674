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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The signed-in frame. A password the server wants changed comes first; otherwise the current
 * destination fills the frame above the navigation bar, which the side rail replaces on wide
 * windows. "All apps" lays every destination the account may open out as tiles.
 */
@Composable fun AppStage(vm: AppViewModel, s: Screen.App, inner: PaddingValues, wide: Boolean, snack: SnackbarHostState) {
    if (s.me.mustChangePassword) { PasswordScreen(vm); return }
    val frame = rememberAppContentLayer()
    var allApps by rememberSaveable { mutableStateOf(false) }
    val open = { to: Destination -> allApps = false; vm.navigate(to) }
    // Back closes "All apps", then returns to Home from any other destination.
    BackHandler(allApps || s.destination != Destination.HOME) { if (allApps) allApps = false else vm.navigate(Destination.HOME) }
    // The photo viewer opens over the whole frame, navigation included.
    var photo by remember { mutableStateOf<kotlinx.serialization.json.JsonElement?>(null) }
    // The cloud file chosen for viewing; FamDocumentViewer (FamPlayer.kt) shows it once that file builds.
    var document by remember { mutableStateOf<FileView?>(null) }
    Box(Modifier.fillMaxSize().padding(inner)) {
        Column(Modifier.fillMaxSize().recordAppContent(frame)) {
            if (allApps) AllApps(s.me, open)
            else if (s.showActivity) FamTransfers(vm)
            else when (s.destination) {
                Destination.HOME -> HomeStage(vm, s.me, 0, open) { vm._errors.tryEmit(it) }
                Destination.PHOTOS -> FamPhotos(vm, s.me.id, openItem = { photo = it }, onNotice = { vm._errors.tryEmit(it) }, onPhotosLoaded = { vm.lastPhotoCollection[s.me.id] = it })
                Destination.FILES, Destination.FAMILY, Destination.DOCUMENTS -> FamFiles(vm, s, s.destination, { vm._errors.tryEmit(it) }, { document = it })
                // The admin's people page; FamAdmin, its page router, takes this over once its other pages build.
                Destination.ADMIN -> if (s.me.isAdmin) FamPeople(vm, { vm._errors.tryEmit(it) })
                // The account page's password change and sign-out, until FamSettings and its pages build.
                Destination.SETTINGS -> PasswordScreen(vm) { vm.navigate(Destination.HOME) }
                else -> PageHeading(fc(s.destination.key), s.me.name)
            }
        }
        // A newer published build shows its banner over the top of the page until reminded or dismissed.
        Box(Modifier.align(Alignment.TopCenter)) { AppUpdateNotice(vm, s) }
        if (!wide) Box(Modifier.align(Alignment.BottomCenter).padding(12.dp)) {
            FamNavigation(s.destination, frame, open, { allApps = true }, s.upload.size, s.me.isAdmin)
        }
        photo?.let { PhotoViewer(vm, it, vm.lastPhotoCollection[s.me.id].orEmpty(), { m -> vm._errors.tryEmit(m) }) { photo = null } }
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

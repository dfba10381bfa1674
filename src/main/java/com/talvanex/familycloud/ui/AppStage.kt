package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonElement

/**
 * The signed-in stage FamApp shows. A password the server wants changed comes first, then the
 * first-run walkthrough; otherwise FamAppScaffold draws the frame, on the frame's state held here:
 * FamApp's [draft] and [saved] styles, and the state FamAppContent routes by.
 */
@Composable fun AppStage(vm: AppViewModel, s: Screen.App, inner: PaddingValues, wide: Boolean, snack: SnackbarHostState, draft: MutableState<FamStyle?>, saved: MutableState<FamStyle>) {
    if (s.me.mustChangePassword) { PasswordScreen(vm); return }
    // The first-run walkthrough, once per account on this phone, before the frame.
    if (s.onboarding) { Box(Modifier.fillMaxSize().padding(inner)) { FamSetup(vm, s.me) }; return }
    FamAppScaffold(
        snack, vm, s,
        currentSection = remember { mutableStateOf("overview") },
        refreshKey = remember { mutableIntStateOf(0) },
        previousDestination = remember { mutableStateOf(Destination.HOME) },
        currentTab = remember { mutableStateOf("overview") },
        pendingPair = remember { mutableStateOf<Pair<String, JsonElement>?>(null) },
        selectedFileId = remember { mutableStateOf<String?>(null) },
        photoElement = remember { mutableStateOf<JsonElement?>(null) },
        fileView = remember { mutableStateOf<FileView?>(null) },
        drawerOpen = remember(vm) { ActivityOverlay(vm) },
        style = saved,
        settingsStyle = draft,
        inner = inner,
        wide = wide,
    )
}

/**
 * The activity overlay as the frame's state: the view model keeps it (Files' transfers button opens
 * it, the overlay's own back closes it), so a navigation that closes it closes it there too.
 */
private class ActivityOverlay(private val vm: AppViewModel) : MutableState<Boolean> {
    override var value: Boolean
        get() = (vm.screen.value as? Screen.App)?.showActivity == true
        set(show) { vm.toggleActivity(show) }
    override fun component1() = value
    override fun component2(): (Boolean) -> Unit = { value = it }
}

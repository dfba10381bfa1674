package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The signed-in frame. A password the server wants changed comes first; otherwise the current
 * destination fills the frame above the navigation bar, which the side rail replaces on wide
 * windows.
 */
@Composable fun AppStage(vm: AppViewModel, s: Screen.App, inner: PaddingValues, wide: Boolean, snack: SnackbarHostState) {
    if (s.me.mustChangePassword) { PasswordScreen(vm); return }
    val frame = rememberAppContentLayer()
    Box(Modifier.fillMaxSize().padding(inner)) {
        Column(Modifier.fillMaxSize().recordAppContent(frame)) {
            PageHeading(fc(s.destination.key), s.me.name)
        }
        if (!wide) Box(Modifier.align(Alignment.BottomCenter).padding(12.dp)) {
            FamNavigation(s.destination, frame, { vm.navigate(it) }, { vm.navigate(Destination.HOME) }, 0, s.me.isAdmin)
        }
    }
}

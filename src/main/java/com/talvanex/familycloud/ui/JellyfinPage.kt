/*
 * Renders the Jellyfin media page by reading shared Compose state and passing it to
 * FamJellyfinScreen. It takes the selected video item, the pending count and the admin flag, and
 * builds a navigation callback that sends each destination, along with the page's state holders,
 * into the shared navigate logic.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class JellyfinPage(
    private val vm: AppViewModel,
    private val pending: Int,
    private val screen: Screen,
    private val settingsPage: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val context: android.content.Context,
    private val route: androidx.compose.runtime.MutableState<Destination>,
    private val beforeSettings: androidx.compose.runtime.MutableState<Destination>,
    private val viewer: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonElement?>,
    private val document: androidx.compose.runtime.MutableState<FileView?>,
    private val draft: androidx.compose.runtime.MutableState<FamStyle?>,
    private val adminInitialPage: androidx.compose.runtime.MutableState<String>,
    private val adminEntry: androidx.compose.runtime.MutableIntState,
    private val videoItem: androidx.compose.runtime.MutableState<String?>,
    private val snack: SnackbarHostState,
    private val detail: androidx.compose.runtime.MutableState<Pair<String, kotlinx.serialization.json.JsonElement>?>,
    private val activity: androidx.compose.runtime.MutableState<Boolean>,
    private val saved: androidx.compose.runtime.MutableState<FamStyle>,
    private val allApps: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        val item = videoItem.value
        val pendingCount = pending
        // This cast assumes the page is only shown for a Screen.App. Any other Screen throws
        // ClassCastException here.
        val isAdmin = (screen as Screen.App).me.isAdmin
        // One handler is kept until a key changes. The keys are the state holders themselves, not
        // their values, and the handler reads values only when it runs, so state changes never
        // need a rebuild.
        val onNavigateApp = remember(vm, screen, context, settingsPage, scope, route, beforeSettings, viewer, document, draft, adminInitialPage, adminEntry) {
            NavigateHandler(
                vm, screen, context, settingsPage, scope, snack,
                route, beforeSettings, detail, videoItem, viewer, document, activity, draft, adminInitialPage, adminEntry, saved,
            )
        }
        // With no keys, this lambda is created once for the page's lifetime, so FamJellyfinScreen
        // always gets the same callback. It only sets allApps to true.
        val onShowApps = remember { { allApps.value = true } }
        FamJellyfinScreen(vm, item, pendingCount, isAdmin, onNavigateApp, onShowApps)
    }
}

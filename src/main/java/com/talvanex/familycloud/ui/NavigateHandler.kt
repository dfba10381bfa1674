/*
 * Wraps the app's navigate function as a (Destination) -> Unit callback so screens can navigate
 * with just a destination. The object holds every shared state holder, including the view model,
 * route, the route before settings, viewers, draft and saved styles, admin entry state and the
 * snackbar. On each call it passes all of them, plus the destination, to navigate, which reads and
 * updates them.
 */
package com.talvanex.familycloud.ui

import androidx.compose.material3.SnackbarHostState

private class NavigateHandler(
    private val vm: AppViewModel,
    private val screen: Screen,
    private val context: android.content.Context,
    private val settingsPage: androidx.compose.runtime.MutableState<String>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val snack: SnackbarHostState,
    private val route: androidx.compose.runtime.MutableState<Destination>,
    private val beforeSettings: androidx.compose.runtime.MutableState<Destination>,
    private val detail: androidx.compose.runtime.MutableState<Pair<String, kotlinx.serialization.json.JsonElement>?>,
    private val videoItem: androidx.compose.runtime.MutableState<String?>,
    private val viewer: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonElement?>,
    private val document: androidx.compose.runtime.MutableState<FileView?>,
    private val activity: androidx.compose.runtime.MutableState<Boolean>,
    private val draft: androidx.compose.runtime.MutableState<FamStyle>,
    private val adminInitialPage: androidx.compose.runtime.MutableState<String>,
    private val adminEntry: androidx.compose.runtime.MutableIntState,
    private val saved: androidx.compose.runtime.MutableState<FamStyle>,
) : (Destination) -> Unit {
    /**
     * The arguments must stay in navigate's parameter order, with the destination last. Holders of
     * the same type, such as route and beforeSettings, would compile if swapped but would then
     * update the wrong state.
     */
    override fun invoke(destination: Destination) {
        navigate(
            vm, screen, context, settingsPage, scope, snack, route, beforeSettings,
            detail, videoItem, viewer, document, activity, draft, adminInitialPage, adminEntry, saved, destination,
        )
    }
}

/*
 * Gives the same forwarding as NavigateHandler as a (Destination) -> Unit value: each invocation
 * passes the destination with all seventeen captured values to FamAppHandlers.navigate.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Keeps references to the caller's state holders, so changes made to them later are seen on the
 * next invocation.
 */
internal class NavigateHandlerAlt(
    private val vm: AppViewModel,
    private val screen: Screen,
    private val context: Context,
    private val settingsPage: MutableState<String>,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val route: MutableState<Destination>,
    private val beforeSettings: MutableState<Destination>,
    private val detail: MutableState<Pair<String, JsonElement>?>,
    private val videoItem: MutableState<String?>,
    private val viewer: MutableState<JsonElement?>,
    private val document: MutableState<FileView?>,
    private val activity: MutableState<Boolean>,
    private val draft: MutableState<FamStyle?>,
    private val adminInitialPage: MutableState<String>,
    private val adminEntry: MutableIntState,
    private val saved: MutableState<FamStyle>,
) : (Destination) -> Unit {
    override fun invoke(destination: Destination) {
        // Arguments are positional, so their order must match navigate's parameter list exactly,
        // with destination last; mismatched same-typed holders such as route and beforeSettings
        // would still compile.
        FamAppHandlers.navigate(
            vm, screen, context, settingsPage, scope, snack,
            route, beforeSettings, detail, videoItem, viewer,
            document, activity, draft, adminInitialPage, adminEntry, saved, destination,
        )
    }
}

/*
 * Packages UI dependencies as a (String) -> Unit callback for opening the admin area. Each call
 * passes the view model, screen, context, scope, snackbar host, every captured state holder and
 * the given string to FamAppHandlers.openAdmin.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Unlike the navigate callbacks, savedState here is typed MutableState<FamStyle> with a non-null
 * value, so callers must supply a holder that cannot contain null.
 */
internal class FamAppOpenAdminFunction(
    private val vm: AppViewModel,
    private val screen: Screen,
    private val context: Context,
    private val settingsPageState: MutableState<String>,
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val routeState: MutableState<Destination>,
    private val beforeSettingsState: MutableState<Destination>,
    private val detailState: MutableState<Pair<String, JsonElement>?>,
    private val videoItemState: MutableState<String?>,
    private val viewerState: MutableState<JsonElement?>,
    private val documentState: MutableState<FileView?>,
    private val activityState: MutableState<Boolean>,
    private val draftState: MutableState<FamStyle?>,
    private val adminInitialPageState: MutableState<String>,
    private val adminEntryState: MutableIntState,
    private val savedState: MutableState<FamStyle>
) : Function1<String, Unit> {

    override fun invoke(first: String) {
        // The string argument goes last, after the shared state holders, which openAdmin may read
        // or update.
        FamAppHandlers.openAdmin(vm, screen, context, settingsPageState, scope, snack, routeState, beforeSettingsState, detailState, videoItemState, viewerState, documentState, activityState, draftState, adminInitialPageState, adminEntryState, savedState, first)
    }

}

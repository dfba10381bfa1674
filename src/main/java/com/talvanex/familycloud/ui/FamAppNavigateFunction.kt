/*
 * Wraps a set of captured UI dependencies as a (Destination) -> Unit callback. Each call hands the
 * view model, screen, context, coroutine scope, snackbar host, every captured Compose state holder
 * and the chosen destination to FamAppHandlers.navigate.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * The state holders are kept by reference, so any value the handler writes into them is what
 * Compose readers of those same holders observe.
 */
internal class FamAppNavigateFunction(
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
    private val savedState: MutableState<FamStyle?>
) : Function1<Destination, Unit> {

    override fun invoke(first: Destination) {
        // Arguments follow the order navigate declares, with the destination passed last after
        // savedState.
        FamAppHandlers.navigate(vm, screen, context, settingsPageState, scope, snack, routeState, beforeSettingsState, detailState, videoItemState, viewerState, documentState, activityState, draftState, adminInitialPageState, adminEntryState, savedState, first)
    }

}

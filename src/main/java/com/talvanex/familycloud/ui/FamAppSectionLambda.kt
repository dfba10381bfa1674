package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Draws the section area by wrapping the current route's section body in a saveable-state scope.
 * The captured state is passed through to FamAppContent. pending is an Int fixed when this
 * instance is built, so it shows no later change until a new instance replaces it.
 */
internal class FamAppSectionLambda(
    private val sectionStates: SaveableStateHolder,
    private val routeState: MutableState<Destination>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val screen: Screen.App,
    private val pending: Int,
    private val settingsPageState: MutableState<String>,
    private val beforeSettingsState: MutableState<Destination>,
    private val viewerState: MutableState<JsonElement?>,
    private val documentState: MutableState<FileView?>,
    private val draftState: MutableState<FamStyle?>,
    private val adminInitialPageState: MutableState<String>,
    private val adminEntryState: MutableIntState,
    private val boxScope: BoxScope,
    private val activityState: MutableState<Boolean>,
    private val detailState: MutableState<Pair<String, JsonElement>?>,
    private val savedState: MutableState<FamStyle>,
    private val fullPlayerState: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val videoItemState: MutableState<String?>,
    private val photoCollectionState: MutableState<List<JsonElement>?>
) {
    @Composable
    operator fun invoke() {
        // Saved UI state of each section is keyed by the current route's name.
        sectionStates.SaveableStateProvider(routeState.value.name) {
            FamAppContent(vm, scope, context, screen, pending, settingsPageState, routeState, beforeSettingsState, viewerState, documentState, draftState, adminInitialPageState, adminEntryState, boxScope, activityState, detailState, savedState, fullPlayerState, snack, videoItemState, photoCollectionState)()
        }
    }
}

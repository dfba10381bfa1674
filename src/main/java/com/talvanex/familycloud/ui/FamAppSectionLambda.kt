package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Draws the section area by wrapping the current route's section body in a saveable-state scope.
 * The captured state is passed through to FamAppSectionBody. pending is an Int fixed when this
 * instance is built, so it shows no later change until a new instance replaces it.
 */
internal class FamAppSectionLambda(
    private val sectionStates: SaveableStateHolder,
    private val routeState: MutableState<Destination>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val context: Context,
    private val screen: Screen,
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
    private val savedState: MutableState<FamStyle?>,
    private val fullPlayerState: MutableState<Boolean>,
    private val snack: SnackbarHostState,
    private val videoItemState: MutableState<String>,
    private val photoCollectionState: MutableState<List<JsonElement>?>
) : Function2<Composer?, Int?, Unit> {
    /**
     * p1 is the active Composer and p2 holds the change bits. Both are unwrapped with !!, so a
     * null for either throws.
     */
    override fun invoke(p1: Composer?, p2: Int?) {
        sourceInformation(p1!!, "C413@26908L7177,413@26874L7211:FamApp.kt#sewvt4")
        var second = p2
        // Low two bits equal to 2 mean no input changed. If the composer also allows skipping, the
        // earlier result is reused and nothing below runs, tracing included.
        if ((second!! and 0x3) == 0x2) {
            val skipping = p1.skipping
            if (skipping) {
                p1.skipToGroupEnd()
                return
            }
        }
        // Start and end of the trace are each gated on isTraceInProgress, so an event is recorded
        // only while tracing is active.
        if (isTraceInProgress()) {
            traceEventStart(
                1939686631,
                second,
                -1,
                "com.talvanex.familycloud.ui.FamApp.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (FamApp.kt:413)"
            )
        }
        // Saved UI state of each section is keyed by the current route's name.
        sectionStates.SaveableStateProvider(
            `FamAppKt$FamApp$4$2$2`.`invoke$lambda$167$lambda$7`(routeState).name,
            rememberComposableLambda(
                -1919476984,
                true,
                FamAppSectionBody(vm, scope, context, screen, pending, settingsPageState, routeState, beforeSettingsState, viewerState, documentState, draftState, adminInitialPageState, adminEntryState, boxScope, activityState, detailState, savedState, fullPlayerState, snack, videoItemState, photoCollectionState),
                p1,
                54
            ),
            p1,
            48
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}

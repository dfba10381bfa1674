/*
 * Draws the whole TV screen as one composable, picking exactly one screen from caller-owned state
 * in a fixed priority: settings, loading, pairing, error, player, item detail, then library. It
 * keeps no state of its own; every flag, counter, cache and job holder is passed in and changed
 * only through the callbacks it builds, so the caller sees each change. Counters such as attempt
 * and refresh are only ever incremented here, so each press yields a new value for observers. Over
 * the chosen screen it layers a "starting" panel, a snackbar host and a disconnect confirmation
 * dialog.
 */
package com.talvanex.familycloud.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.data.TvUpdateState
import com.talvanex.familycloud.data.TvUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement
import java.util.concurrent.ConcurrentHashMap

/**
 * The detail caches detailKeys and metadata, and the detailStates holder, are only passed through:
 * to the detail screen, and to disconnectServer when a disconnect is confirmed.
 */
class FamTvContent(
    private val playing: MutableState<Boolean>,
    private val updater: TvUpdater,
    private val api: FamilyCloudApi,
    private val scope: CoroutineScope,
    private val detailStates: SaveableStateHolder,
    private val tab: MutableState<String>,
    private val lastOpened: MutableState<String?>,
    private val selected: MutableState<String?>,
    private val context: Context,
    private val snack: SnackbarHostState,
    private val settings: MutableState<Boolean>,
    private val settingsReturn: MutableState<Boolean>,
    private val phase: MutableState<String>,
    private val disconnect: MutableState<Boolean>,
    private val attempt: MutableIntState,
    private val failure: MutableState<String?>,
    private val refresh: MutableIntState,
    private val detailKeys: MutableSet<String>,
    private val metadata: ConcurrentHashMap<String, JsonElement>,
    private val states: MutableState<List<JsonElement>>,
    private val catalog: MutableState<List<JsonElement>>,
    private val opening: MutableState<Boolean>,
    private val openingJob: MutableState<Job?>,
    private val catalogAt: MutableLongState,
    private val update: State<TvUpdateState>,
    private val libraryLoading: MutableState<Boolean>
) {
    /**
     * As an operator invoke, an instance is called like a composable function, e.g. content().
     */
    @Composable
    operator fun invoke() {
        Box(
            Modifier
                .fillMaxSize()
                .background(if (playing.value) Color.Black else TvBackground),
        ) {
            // The first true branch wins, so settings covers even pairing or error, and the player
            // is checked before selected, so playing replaces the detail screen without clearing
            // the selection.
            when {
                settings.value ->
                    TvSettings(
                        updater,
                        { settings.value = false; settingsReturn.value = true },
                        if (phase.value == "library") { { disconnect.value = true } } else null,
                    )
                phase.value == "loading" ->
                    TvMessage(fc("tv_loading"))
                phase.value == "pair" -> {
                    // The retry callback bumps attempt, e.g. 0 to 1; the third argument is false
                    // right after leaving settings.
                    TvPair(api, { attempt.intValue = attempt.intValue + 1 }, !settingsReturn.value)
                    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopEnd) {
                        // The settings button is drawn as primary when the user has just come back
                        // from settings.
                        TvAction(fc("tv_settings"), primary = settingsReturn.value, semanticsTag = "tv-settings", onClick = { settings.value = true })
                    }
                }
                phase.value == "error" -> Column(
                    Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // A null failure shows as an empty line above the retry button.
                    Text(failure.value ?: "", color = Color.White)
                    TvAction(fc("tv_try_again"), primary = true, onClick = { attempt.intValue = attempt.intValue + 1 })
                }
                playing.value -> TvPlayer(::closePlayer)
                // Keying saved state by the selected id gives each item's detail screen its own
                // remembered state when it is reopened; the !! relies on the null check in this
                // branch's condition, which reads the same state.
                selected.value != null -> detailStates.SaveableStateProvider(selected.value!!) {
                    TvDetailScreen(
                        api = api,
                        detailKeys = detailKeys,
                        metadata = metadata,
                        selected = selected,
                        scope = scope,
                        playing = playing,
                        states = states,
                        catalog = catalog,
                        opening = opening,
                        openingJob = openingJob,
                    )
                }
                else -> TvLibrary(
                    api = api,
                    catalog = catalog.value,
                    states = states.value,
                    tab = tab.value,
                    failure = failure.value,
                    onTab = { value -> tab.value = value; settingsReturn.value = false; lastOpened.value = null },
                    onOpen = { id -> selected.value = id; lastOpened.value = id },
                    onRetry = { catalogAt.longValue = 0L; refresh.intValue = refresh.intValue + 1 },
                    onSettings = { settings.value = true },
                    updateAvailable = update.value.let { it.release != null && it.phase != "current" },
                    onUpdate = { startUpdate(updater, context) },
                    returnFocus = settingsReturn.value,
                    loading = libraryLoading.value,
                    lastOpenedId = lastOpened.value,
                )
            }
            // The panel shows while an open is in progress and disappears as soon as playing turns
            // true, because the player then takes the screen.
            if (opening.value && !playing.value) {
                Row(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp)
                        .background(TvPanel, RoundedCornerShape(18.dp))
                        .padding(18.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(22.dp))
                    Text(fc("tv_starting"), fontSize = 18.sp)
                }
            }
            // Drawn after the screen content, so in this Box the snackbar sits above it.
            SnackbarHost(snack, Modifier.align(Alignment.BottomCenter).padding(24.dp))
            if (disconnect.value) {
                // One dismiss lambda serves an outside tap, the back key and the cancel button, so
                // each of them only hides the dialog.
                val dismiss = { disconnect.value = false }
                // Confirming hides the dialog, switches to settings and then hands all shared
                // state to disconnectServer.
                AlertDialog(
                    onDismissRequest = dismiss,
                    title = { Text(fc("tv_disconnect_title")) },
                    text = { Text(fc("tv_disconnect_body")) },
                    confirmButton = {
                        TextButton(onClick = {
                            dismiss()
                            settings.value = true
                            disconnectServer(scope, api, context, metadata, detailKeys, detailStates, selected, playing, catalog, states, disconnect, settings, settingsReturn, phase)
                        }) { Text(fc("tv_disconnect")) }
                    },
                    dismissButton = { TextButton(onClick = dismiss) { Text(fc("esc")) } },
                )
            }
        }
    }

    // Leaves the player and reloads the library.
    private fun closePlayer() {
        // With playing false the when above falls through again; if selected is still set, the
        // detail screen returns rather than the library.
        playing.value = false
        // Incrementing refresh, e.g. 4 to 5, gives observers of this counter a new value after
        // playback ends.
        refresh.intValue = refresh.intValue + 1
    }

    /**
     * Shows settings first, then hands the update to updater.primary; the cast throws
     * ClassCastException if context is not an Activity.
     */
    private fun startUpdate(updater: TvUpdater, context: Context) {
        settings.value = true
        updater.primary(context as Activity)
    }
}

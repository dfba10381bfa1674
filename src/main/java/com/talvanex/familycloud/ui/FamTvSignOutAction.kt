/*
 * Composable sign-out action whose callback launches FamTvSignOutLaunch in the given scope. It
 * hands that launch the metadata cache, detail keys, saved detail states, API, context and the
 * navigation and session flags. Because launch is asynchronous, the callback returns before that
 * work finishes.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.talvanex.familycloud.core.FamilyCloudApi
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

internal class FamTvSignOutAction(
    private val scope: CoroutineScope,
    private val api: FamilyCloudApi,
    private val context: Context,
    private val metadata: ConcurrentHashMap<String, JsonElement>,
    private val detailKeys: MutableSet<String>,
    private val detailStates: SaveableStateHolder,
    private val selected: MutableState<String?>,
    private val playing: MutableState<Boolean>,
    private val catalog: MutableState<List<JsonElement>>,
    private val states: MutableState<List<JsonElement>>,
    private val disconnect: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
    private val settingsReturn: MutableState<Boolean>,
    private val phase: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val s = fc("tv_signout")
        // The lambda is rebuilt only when one of the listed keys changes, and the other states
        // come from the composition that built it.
        val onSignOut: () -> Unit = remember(scope, api, context, metadata, detailKeys, detailStates, selected, playing) { {
            // The FamTvSignOutLaunch instance is passed as launch's block, so it runs as the
            // coroutine body.
            scope.launch(block = FamTvSignOutLaunch(context, metadata, detailKeys, api, catalog, detailStates, states, selected, playing, disconnect, settings, settingsReturn, phase))
        } }
        TvAction(s, false, false, null, false, false, null, null, onSignOut)
    }
}

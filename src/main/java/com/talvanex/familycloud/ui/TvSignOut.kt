/*
 * Signs the user out: stops playback, runs the server logout through offMain, clears the Coil
 * memory and disk image caches, then empties the catalog, metadata, saved detail state, progress
 * list and selection and resets the screen flags, ending in the "pair" phase. Each step runs in
 * sequence inside one suspend call, so local state is reset only after the logout task has
 * returned.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder

import coil3.SingletonImageLoader

import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.data.PlayerHub

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

internal class TvSignOut(
    private val context: Context,
    private val metadata: ConcurrentHashMap<String, JsonElement>,
    private val detailKeys: MutableSet<String>,
    private val api: FamilyCloudApi,
    private val catalog: MutableState<List<JsonElement>>,
    private val detailStates: SaveableStateHolder,
    private val states: MutableState<List<JsonElement>>,
    private val selected: MutableState<String?>,
    private val playing: MutableState<Boolean>,
    private val disconnect: MutableState<Boolean>,
    private val settings: MutableState<Boolean>,
    private val settingsReturn: MutableState<Boolean>,
    private val phase: MutableState<String>,
) {
    suspend fun run() {
        PlayerHub.stop()
        offMain { TvLogoutTask(api).run() }
        SingletonImageLoader.get(context).memoryCache?.clear()
        SingletonImageLoader.get(context).diskCache?.clear()
        catalog.value = emptyList()
        metadata.clear()
        // Saved states are removed by key before the key set is cleared; clearing first would
        // leave them in detailStates.
        for (key in detailKeys) detailStates.removeState(key)
        detailKeys.clear()
        states.value = emptyList()
        selected.value = null
        playing.value = false
        disconnect.value = false
        settings.value = false
        settingsReturn.value = false
        phase.value = "pair"
    }
}

/*
 * Returns the screen to the "pair" phase by stopping playback, forgetting the API session and
 * emptying the catalog, metadata cache, saved detail states and selection.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.data.PlayerHub
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement

internal suspend fun resetFamTvState(
    api: FamilyCloudApi,
    metadata: ConcurrentHashMap<String, JsonElement>,
    detailKeys: MutableSet<String>,
    catalog: MutableState<List<JsonElement>>,
    detailStates: SaveableStateHolder,
    states: MutableState<List<JsonElement>>,
    selected: MutableState<String?>,
    playing: MutableState<Boolean>,
    phase: MutableState<String>,
) {
    PlayerHub.stop()
    api.forgetSession()
    catalog.value = listOf()
    metadata.clear()
    // Each tracked detail key's saved state is removed before the key set is cleared, because
    // after clearing those keys are no longer known.
    detailKeys.forEach { detailStates.removeState(it) }
    detailKeys.clear()
    states.value = listOf()
    selected.value = null
    playing.value = false
    phase.value = "pair"
}

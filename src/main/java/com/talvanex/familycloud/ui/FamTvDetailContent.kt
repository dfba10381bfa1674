/*
 * Composes the detail view for the selected key, resolving its item from fetched metadata or the
 * catalog list, and wires the back, metadata-update and open-playback callbacks. The opening flag
 * gates playback starts so only one launch runs at a time, and that launch's job is stored in
 * openingJob.
 */
package com.talvanex.familycloud.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.data.PlayerHub
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

internal class FamTvDetailContent(
    private val detailKeys: MutableSet<String>,
    private val api: FamilyCloudApi,
    private val metadata: ConcurrentHashMap<String, JsonElement>,
    private val selected: MutableState<String?>,
    private val scope: CoroutineScope,
    private val playing: MutableState<Boolean>,
    private val states: MutableState<List<JsonElement>>,
    private val catalog: MutableState<List<JsonElement>>,
    private val opening: MutableState<Boolean>,
    private val openingJob: MutableState<Job?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A selected key is required here, because the !! throws if this is composed while
        // selected is null.
        val selectedKey = selected.value!!
        // Each key whose detail is composed is recorded in the shared set.
        detailKeys.add(selectedKey)
        val stateItems = states.value
        // Prefer fetched metadata, fall back to the catalog entry with the same id
        val element = metadata[selectedKey] ?: catalog.value.firstOrNull { str(it, "id") == selectedKey }
        val isOpening = opening.value
        // Updated items are stored under their own id field, which may differ from the selected
        // key.
        val onDetailChanged = remember(metadata) { { item: JsonElement -> metadata[str(item, "id")] = item } }
        val onBack = remember(selected) { { selected.value = null } }
        val onOpen = remember(scope, api, playing) { { item: JsonElement, d: Double ->
            // Ignore further requests while a playback is being opened
            if (!opening.value) {
                opening.value = true
                // The finally block clears opening even if play throws or the job is cancelled,
                // and playing becomes true only when play returns true.
                openingJob.value = scope.launch { try { if (PlayerHub.play(api, "video", item, null, d)) playing.value = true } finally { opening.value = false } }
            }
        } }
        TvDetail(api, selectedKey, stateItems, element, isOpening, onDetailChanged, onBack, onOpen)
    }
}

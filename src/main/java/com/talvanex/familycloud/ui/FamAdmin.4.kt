/*
 * Renders the admin form that acquires a requested title. Music and audiobook requests take an
 * early path that loads one audio item and hands it to FamAudioAcquire. Other kinds first get a
 * provider id, either from the request or from a Discover search by title whose results the admin
 * picks. They then load that title's details and the acquisition options with quality profiles and
 * roots. Selections sit in saveable state keyed on the request id, and the bottom button shows
 * pending help, calls submitPending, or calls submitAcquire with that state.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Composable
fun FamAcquire(
    vm: AppViewModel,
    request: JsonElement,
    done: () -> Unit,
    notice: (String) -> Unit,
    pending: Boolean = false,
    onSingleAcquired: ((JsonElement) -> Unit)? = null,
    onPendingHelp: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val kind = request.str("kind")
    val itemKey = request.str("id")
    if (kind in listOf("music", "audiobook")) {
        val providerId = request.str("providerId")
        // Music and audiobook requests skip Discover matching: fetch the audio item,
        // then hand it to the audio acquire form.
        val timerRetry = remember { mutableIntStateOf(0) }
        // Retries work by bumping timerRetry, which changes the key passed to remote; the load
        // lambda is remembered per vm and request.
        val timer = remote(providerId to timerRetry.intValue, load = remember(vm, request) {
            { vm.service.requestJson("GET", "/api/media/audio-items/" + enc(request.str("providerId"))) }
        })
        when {
            timer.loading || timer.error != null -> BusyOrError(timer) {
                timerRetry.intValue = timerRetry.intValue + 1
            }
            else -> {
                // A missing or non-positive audioId becomes null, for example 0.0 becomes 0L and
                // then null, so FamAudioAcquire receives no audio id.
                val audioId = request.num("audioId").toLong().takeIf { it > 0 }
                FamAudioAcquire(vm, timer.value, true, notice, { resp ->
                    onSingleAcquired?.invoke(resp); done()
                }, audioId)
            }
        }
        // The early return keeps audio requests from creating any of the state below.
        return
    }
    // Keyed on itemKey, so a picked match survives recreation but starts over from the request's
    // own providerId for a different request.
    val profileState = rememberSaveable(itemKey) { mutableStateOf(request.str("providerId")) }
    val matchId = request.str("id")
    // The Discover search only runs while no provider id is set; once one is chosen the loader
    // yields JsonNull instead.
    val match = remote(matchId, load = remember(vm, kind, request, profileState) {
        { if (profileState.value.isBlank()) vm.service.requestJson("GET", "/api/media/discover?kind=${kind}&q=${enc(request.str("title"))}") else JsonNull }
    })
    // Keyed on the current provider id, so choosing a match gives remote a new key; a blank id
    // yields JsonNull.
    val detail = remote(profileState.value, load = remember(vm, kind, profileState) {
        { if (profileState.value.isBlank()) JsonNull else vm.service.requestJson("GET", "/api/media/discover/${kind}/${enc(profileState.value)}") }
    })
    val refresh = remember { mutableIntStateOf(0) }
    // Pairing kind with the refresh counter lets the retry button below change the key without
    // changing kind.
    val options = remote(kind to refresh.intValue, load = remember(vm, kind) {
        { vm.service.requestJson("GET", "/api/admin/media/acquisition/options?kind=$kind") }
    })
    val profileIdState = rememberSaveable(itemKey) { mutableLongStateOf(0L) }
    val rootState = rememberSaveable(itemKey) { mutableLongStateOf(0L) }
    // Saved state stores the season set as an IntArray and restores it as a set.
    val seasonsSet = Saver<Set<Int>, IntArray>(save = { it.toIntArray() }, restore = { it.toSet() })
    val seasonsState = rememberSaveable(itemKey, stateSaver = seasonsSet) { mutableStateOf(emptySet<Int>()) }
    val searchState = rememberSaveable(itemKey) { mutableStateOf(true) }
    // This flag makes the season preselection run once, so later changes to detail.value do not
    // overwrite the admin's own choices.
    val preselectedSeasons = rememberSaveable(itemKey) { mutableStateOf(false) }
    val futureSeasons = rememberSaveable(itemKey) { mutableStateOf(false) }
    // Plain remember, not saveable, so the busy flag resets to false if the screen is recreated.
    val busyState = remember { mutableStateOf(false) }
    val pendingResolved = rememberSaveable(itemKey) { mutableStateOf(false) }
    // Once the title details arrive, preselect every season with a positive number.
    LaunchedEffect(detail.value) {
        val result = detail.value
        if (!preselectedSeasons.value && result != JsonNull) {
            // Seasons numbered 0, 1 and 2 give the set {1, 2}; zero and negative numbers are
            // dropped.
            seasonsState.value = result.rows("seasons").map { it.num("number").toInt() }.filter { it > 0 }.toSet()
            preselectedSeasons.value = true
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 22.dp + LocalBottomChromeInset.current),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text(request.str("title"), style = FcType.title)
        when {
            // Shows loading or the error with a retry that bumps refresh, which changes the
            // options key.
            options.loading || options.error != null -> BusyOrError(options) {
                refresh.intValue = refresh.intValue + 1
            }
        }
        match.error?.let { Text(it, color = p().danger) }
        // The match list only shows while no provider id is chosen; picking one hides it and
        // starts the detail load.
        if (profileState.value.isBlank()) {
            match.value.rows().forEach { option ->
                OutlinedButton(onClick = { profileState.value = option.str("providerId") }) { Text(option.str("title")) }
            }
        }
        detail.error?.let { Text(it, color = p().danger) }
        Text(fc("quality"), style = FcType.item)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Profile id 0 means nothing chosen, which keeps the acquire button disabled until a
            // chip is tapped.
            options.value.rows("profiles").forEach { profile ->
                FilterChip(selected = profileIdState.longValue == profile.num("id").toLong(), onClick = { profileIdState.longValue = profile.num("id").toLong() }, label = { Text(profile.str("name")) })
            }
        }
        Text(fc("root"), style = FcType.item)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            options.value.rows("roots").forEach { root ->
                FilterChip(selected = rootState.longValue == root.num("id").toLong(), onClick = { rootState.longValue = root.num("id").toLong() }, label = { Text(root.str("name")) })
            }
        }
        if (kind == "tv") {
            Text(fc("seasons"), style = FcType.item)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Uses the same positive-number filter as the preselection, so every chip can
                // match a preselected value.
                detail.value.rows("seasons").map { it.num("number").toInt() }.filter { it > 0 }.forEach { number ->
                    FilterChip(
                        selected = number in seasonsState.value,
                        onClick = { seasonsState.value = if (number in seasonsState.value) seasonsState.value - number else seasonsState.value + number },
                        label = { Text(number.toString()) },
                    )
                }
            }
            Toggle(fc("future_seasons"), futureSeasons.value, { futureSeasons.value = it })
        }
        Toggle(fc("search_now"), searchState.value, { searchState.value = it })
        // The pending branches come first; within this code pendingResolved changes only through
        // the holder passed to submitAcquire.
        if (pending && pendingResolved.value) {
            Text(fc("add_pending_help"), style = FcType.body)
            TextButton(onClick = { onPendingHelp?.invoke() }) { pendingButtonLabel() }
        } else if (request.num("submissionPending") > 0.0 || pendingResolved.value) {
            Button(onClick = {
                submitPending(scope, busyState, done, notice, context, vm, request)
            }, enabled = !busyState.value) { acquireButtonLabel() }
        } else {
            Button(
                onClick = { submitAcquire(scope, busyState, onSingleAcquired, done, pending, notice, context, vm, request, profileState, profileIdState, rootState, searchState, futureSeasons, seasonsState, kind, pendingResolved) },
                Modifier.fillMaxWidth(),
                enabled = !busyState.value && profileState.value.isNotBlank() && profileIdState.longValue > 0 && rootState.longValue > 0 && (kind != "tv" || seasonsState.value.isNotEmpty()),
            ) {
                // The label follows the search toggle, reading start_search when searching now is
                // on.
                Text(fc(if (searchState.value) "start_search" else "acquire"))
            }
        }
    }
}

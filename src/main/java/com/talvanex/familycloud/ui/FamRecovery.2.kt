/*
 * Admin screens for media acquisition, built with Compose: actions on a download-queue item, an
 * indexer release picker, and monitoring settings for a title. Each composable reads its input
 * from kotlinx JsonElement values through the str, num, flag and rows helpers. Each sends its
 * requests through vm.service, with the network call wrapped in offMain inside a coroutine from
 * rememberCoroutineScope. In all three, a busy flag blocks repeat submissions while a request
 * runs, and any exception message is kept in state and shown rather than thrown. After a success,
 * control goes back to the caller through the refresh, close or notice callbacks.
 */
package com.talvanex.familycloud.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Shows pause/resume buttons when the item's canControl flag is set and a retry-import button when
 * canImport is set, and confirms the chosen action in a dialog before posting it. The pending
 * action and the result message are saved per kind and item id, so they survive configuration
 * changes and start empty for a different item.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FamQueueActions(vm: AppViewModel, kind: String, item: JsonElement, refresh: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var action by rememberSaveable(kind, str(item, "id")) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by rememberSaveable(kind, str(item, "id")) { mutableStateOf("") }
    // An item without an id gets no buttons, because the action request needs that id.
    if (str(item, "id").isBlank()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // A button only stores the action name and clears any old message; nothing is sent until
        // the dialog's confirm is pressed.
        if (flag(item, "canControl")) listOf("pause", "resume").forEach { name -> OutlinedButton(onClick = { action = name; message = "" }) { FamQueueActionLabel(name) } }
        if (flag(item, "canImport")) OutlinedButton(onClick = { action = "retry-import"; message = "" }) { Text(fc("retry_import")) }
    }
    // The message holds the success text after a confirmed action, with refresh handed back to the
    // caller.
    if (message.isNotBlank()) { Text(message, style = FcType.body); TextButton(onClick = refresh) { Text(fc("refresh")) } }
    // Kept as a local so the dialog and its click handler use the action this composition
    // rendered.
    val selected = action
    if (selected.isNotBlank()) AlertDialog(
        onDismissRequest = { if (!busy) action = "" },
        confirmButton = {
            val submitted = fc("request_submitted")
            TextButton(modifier = Modifier.testTag("queue:confirm-action"), enabled = !busy, onClick = { scope.launch {
                busy = true
                // On success the dialog closes and the message moves below the buttons. On failure
                // the action stays set, so the dialog stays open and shows the error in its body,
                // which is blank if the exception has no message. busy is reset in finally either
                // way, which re-enables both buttons.
                try { offMain { vm.service.postDownloadAction(kind, str(item, "id"), selected) }; action = ""; message = submitted } catch (error: Exception) { message = error.message ?: "" } finally { busy = false }
            } }) { Text(if (busy) fc("submitting_request") else fc("confirm")) }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = { action = "" }) { Text(fc("cancel")) } },
        title = { Text(fc("confirm")) },
        text = { Column { Text(str(item, "title")); Text(fc(if (selected == "retry-import") "import_retry_help" else "download_action_help")); Text(message) } },
    )
}

/**
 * Lists indexer releases for a title and lets the user grab one. For tv, the search is per season,
 * and the first season shown is the first one listed with a number above zero, or 0 if there is
 * none. For example, seasons numbered 0, 1 and 2 start on 1.
 */
@Composable
fun FamReleases(vm: AppViewModel, kind: String, title: JsonElement, close: () -> Unit, notice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var season by rememberSaveable { mutableStateOf(rows(title, "seasons").firstOrNull { num(it, "number") > 0 }?.let { num(it, "number").toInt() } ?: 0) }
    // Bumping revision makes remote run its loader again, and searched decides whether that loader
    // goes to the network.
    var revision by remember { mutableIntStateOf(0) }
    var searched by remember { mutableStateOf(false) }
    val chosenState = remember { mutableStateOf<JsonElement?>(null) }
    var chosen by chosenState
    var busy by remember { mutableStateOf(false) }
    // Shared with ReleaseItem through the state object. The confirm button stays disabled while it
    // holds non-blank text, and the starting "" counts as no error.
    val errorState = remember { mutableStateOf<String?>("") }
    var error by errorState
    // Indexers are only queried after the user asked for a search.
    val remote = remote(revision) { if (!searched) JsonNull else vm.service.requestJson("GET", "/api/admin/media/acquisition/$kind/${str(title, "serviceId")}/releases${if (kind == "tv") "?seasonNumber=$season" else ""}") }
    BackHandler(onBack = close)
    LazyColumn(contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            FamReleasesHeader(close, title)
        }
        // Choosing a season resets searched, so old results are hidden and nothing is fetched
        // until Search is pressed again.
        if (kind == "tv") item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) { rows(title, "seasons").forEach { row -> AssistChip(modifier = Modifier.testTag("acquisition:season:${num(row, "number").toInt()}"), onClick = { season = num(row, "number").toInt(); searched = false }, label = { Text("${fc("season_title")} ${num(row, "number").toInt()}") }) } } }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Search enables fetching and also forces a reload. Refresh only reloads, so
                // before the first search it just yields JsonNull again.
                Row(verticalAlignment = Alignment.CenterVertically) { Button(modifier = Modifier.testTag("acquisition:search-indexers"), onClick = { searched = true; revision++ }) { Text(fc("search_indexers")) }; TextButton(onClick = { revision++ }) { Text(fc("refresh")) } }
                if (searched && remote.loading) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(18.dp)); Text(fc("loading")) }
                remote.error?.let { Text(it, color = p.danger) }
                // The empty panel appears only after a finished, error-free search that returned
                // no rows, not before any search.
                if (searched && !remote.loading && remote.error == null && rows(remote.value).isEmpty()) EmptyPanel(fc("no_releases"), fc("search_after_metadata"))
            }
        }
        // Each release with its rejections; one that isn't allowed can't be approved. The token
        // is what the grab request sends.
        ReleaseItem(rows(if (searched) remote.value else JsonNull), vm, chosenState, errorState)
    }
    val release = chosen
    if (release != null) AlertDialog(
        onDismissRequest = { if (!busy) chosen = null },
        confirmButton = {
            val grabbed = fc("grabbed")
            val submitted = fc("request_submitted")
            TextButton(enabled = !busy && error.isNullOrBlank(), onClick = {
                busy = true
                scope.launch {
                    try {
                        // Only the release's token is sent. If the response is not a JSON object,
                        // jsonObject throws and the message ends up in error.
                        val state = offMain { vm.service.requestJson("POST", "/api/admin/media/acquisition/$kind/${str(title, "serviceId")}/releases/grab", buildJsonObject { put("releaseToken", str(release, "token")) }).jsonObject }
                        // The screen is closed before the notice in both branches. When imported
                        // is true, the library is reloaded. Otherwise the notice shows
                        // openedSettings' text, or the submitted text if that is null.
                        close()
                        if (state["imported"]?.jsonPrimitive?.booleanOrNull == true) { notice(grabbed); vm.loadLibrary() }
                        else notice(openedSettings(context, "grab") ?: submitted)
                    } catch (exception: Exception) { error = exception.message ?: "" } finally { busy = false }
                }
            }) { Text(fc("confirm")) }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = { chosen = null }) { Text(fc("cancel")) } },
        title = { Text(fc("confirm_release")) },
        text = { Column { Text(str(release, "title")); Text(fc("release_help")); Text(error.orEmpty()) } },
    )
}

/**
 * Edits whether a title is monitored and, for tv, which season numbers are monitored, then saves
 * both in one PATCH.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FamMonitoring(vm: AppViewModel, kind: String, title: JsonElement, refresh: () -> Unit, notice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Also keyed on the server's monitored flag, so when refresh brings back a different value the
    // switch resets to it instead of keeping the saved one.
    var monitored by rememberSaveable(kind, str(title, "serviceId"), flag(title, "monitored")) { mutableStateOf(flag(title, "monitored")) }
    // The Saver stores the set as an IntArray so it fits in saved state. Keying on the seasons
    // JSON text resets the selection whenever the server's season list changes. The set starts as
    // the numbers of the seasons flagged monitored.
    var seasons by rememberSaveable(kind, str(title, "serviceId"), rows(title, "seasons").toString(), stateSaver = Saver<Set<Int>, IntArray>(save = { it.toIntArray() }, restore = { it.toSet() })) { mutableStateOf(rows(title, "seasons").filter { flag(it, "monitored") }.map { num(it, "number").toInt() }.toSet()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    Text(fc("monitoring"), style = FcType.title)
    Row(verticalAlignment = Alignment.Top) { Switch(modifier = Modifier.testTag("monitor:enabled"), checked = monitored, onCheckedChange = { monitored = it }); Text(fc("managed_monitored")) }
    // Tapping a chip toggles its number in the set; for example, tapping 3 turns {1, 3} into {1}.
    if (kind == "tv") FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { rows(title, "seasons").forEach { row -> val seasonNumber = num(row, "number").toInt(); FilterChip(modifier = Modifier.testTag("monitor:season:$seasonNumber"), selected = seasonNumber in seasons, onClick = { seasons = if (seasonNumber in seasons) seasons - seasonNumber else seasons + seasonNumber }, label = { Text("${fc("season_title")} $seasonNumber") }) } }
    Text(fc("monitoring_help"), style = FcType.meta)
    if (error.isNotBlank()) Text(error, color = p.danger)
    Button(enabled = !busy, onClick = {
        busy = true
        scope.launch {
            // Seasons are sent sorted, so the set {3, 1} goes out as [1, 3]. refresh runs and the
            // error is cleared only after the PATCH succeeds.
            try { offMain { vm.service.requestJson("PATCH", "/api/admin/media/acquisition/$kind/${str(title, "serviceId")}/monitor", buildJsonObject { put("monitored", monitored); put("monitoredSeasons", JsonArray(seasons.sorted().map { JsonPrimitive(it) })) }) }; refresh(); error = "" } catch (exception: Exception) { error = exception.message ?: "" } finally { busy = false }
        }
    }) { Text(fc("monitoring_save")) }
}

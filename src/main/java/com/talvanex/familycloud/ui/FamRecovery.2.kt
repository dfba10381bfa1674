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
 * Lists trashed files with download, restore and permanent delete. Permanent delete goes through a
 * confirmation dialog.
 */
@Composable
fun FamTrash(vm: AppViewModel, notice: (String) -> Unit, admin: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var revision by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var target by remember { mutableStateOf<JsonElement?>(null) }
    val remote = remote(revision) { vm.service.requestJson("GET", "/api/files/trash") }
    // While loading or failed, only the busy or error view renders, and its retry bumps revision
    // to refetch.
    if (remote.loading || remote.error != null) { BusyOrError(remote) { revision++ }; return }
    // Copied into a local val so the lambdas below can smart-cast it. The delegated var cannot be
    // smart-cast.
    val selected = target
    if (selected != null) AlertDialog(
        onDismissRequest = { if (!busy) target = null },
        confirmButton = {
            val deleted = fc("permanently_deleted")
            TextButton(modifier = Modifier.testTag("trash:confirm-purge"), enabled = !busy, onClick = { scope.launch {
                busy = true
                // The dialog is closed and the list reloaded only after the DELETE succeeds. On
                // failure the dialog stays open with the message shown, and busy is always cleared
                // in finally.
                try { withContext(Dispatchers.IO) { vm.service.requestStatus("DELETE", "/api/files/trash/${str(selected, "id")}") }; target = null; revision++; RequestRevision.changed(); vm.refreshIdentity(); notice(deleted) } catch (error: Exception) { notice(error.message ?: "") } finally { busy = false }
            } }) { Text(if (busy) fc("working") else fc("confirm")) }
        },
        dismissButton = { TextButton(modifier = Modifier.testTag("trash:cancel-purge"), enabled = !busy, onClick = { target = null }) { Text(fc("cancel")) } },
        title = { Text(fc("permanently_delete")) },
        text = { Column { Text(str(selected, "name"), style = FcType.item); Text(vm.formatSize(num(selected, "size").toLong())); Text(fc("storage_permanent_explain")) } },
    )
    // The bottom inset is added so the last row is not hidden behind the bottom chrome.
    LazyColumn(modifier = Modifier.testTag("storage:trash-list"), contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { FamTrashHeader(admin) { revision++ } }
        if (rows(remote.value).isEmpty()) item { EmptyPanel(fc("storage_empty_trash_title"), fc("storage_empty_trash_help")) }
        // Rows are keyed by id. LazyColumn throws on duplicate keys, so ids must be unique within
        // the list.
        items(rows(remote.value), key = { str(it, "id") }) { item ->
            val downloadLabel = fc("download")
            // Strings are resolved during composition so the click handler only captures plain
            // text.
            val restoreStarted = fc("storage_restore_started")
            Card(modifier = Modifier.testTag("storage:resource:trash:${str(item, "id")}"), border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), colors = CardDefaults.cardColors(MajesticBrand.SlatePanel), shape = MajesticBrand.PanelShape) {
                Column(Modifier.padding(16.dp)) {
                    Text(str(item, "name"), style = FcType.item)
                    WrappingMagicLabels(fc("storage_trashed"), fc("storage_retained"), vm.formatSize(num(item, "size").toLong()), modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
                    SpecialMaskDivider(modifier = Modifier.padding(vertical = 18.dp))
                    WrappingArcaneActions(Modifier.fillMaxWidth()) {
                        OutlinedButton(modifier = Modifier.testTag("storage:download:trash:${str(item, "id")}"), colors = ButtonDefaults.outlinedButtonColors(contentColor = p.text), border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), shape = MajesticBrand.ButtonShape, onClick = { download(vm, "/api/files/trash/${str(item, "id")}/download", str(item, "name").ifBlank { downloadLabel }, context, notice) }) { Text(fc("download")) }
                        OutlinedButton(modifier = Modifier.testTag("storage:restore:trash:${str(item, "id")}"), enabled = !busy, colors = ButtonDefaults.outlinedButtonColors(contentColor = p.text), border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), shape = MajesticBrand.ButtonShape, onClick = { scope.launch {
                            busy = true
                            // Restore shares busy with permanent delete, so every row's restore
                            // and delete buttons are disabled while either request runs. Download
                            // is not gated.
                            try { withContext(Dispatchers.IO) { vm.service.requestStatus("POST", "/api/files/trash/${str(item, "id")}/restore") }; revision++; RequestRevision.changed(); vm.refreshIdentity(); notice(restoreStarted) } catch (error: Exception) { notice(error.message ?: "") } finally { busy = false }
                        } }) { Text(fc("restore")) }
                        // This only selects the row. Nothing is deleted until the dialog is
                        // confirmed.
                        TextButton(modifier = Modifier.testTag("trash:purge:trash:${str(item, "id")}"), colors = ButtonDefaults.textButtonColors(contentColor = p.danger), enabled = !busy, onClick = { target = item }) { Text(fc("permanently_delete")) }
                    }
                }
            }
        }
    }
}

/**
 * The user view requests more quota. The admin view lists all requests and approves or denies
 * pending ones.
 */
@Composable
fun FamStorage(vm: AppViewModel, notice: (String) -> Unit, admin: Boolean = false) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var revision by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Saveable, so typed input survives configuration changes.
    var quota by rememberSaveable { mutableStateOf("") }
    var note by rememberSaveable { mutableStateOf("") }
    val remote = remote(revision) { vm.service.requestJson("GET", if (admin) "/api/admin/storage/requests" else "/api/storage/requests") }
    val profile = remote(revision) { vm.service.requestJson("GET", "/api/me") }
    // This is the shared POST for requests, approvals and denials. The typed reason is cleared
    // only on success. A failure's message goes to error and leaves the inputs as typed.
    fun action(path: String, body: JsonElement) {
        busy = true; error = null
        scope.launch {
            try { withContext(Dispatchers.IO) { vm.service.requestStatus("POST", path, body) }; revision++; RequestRevision.changed(); vm.refreshIdentity(); note = "" } catch (exception: Exception) { error = exception.message } finally { busy = false }
        }
    }
    // Gigabytes typed by the user as bytes; null unless finite and within (0, 4096].
    fun bytes(value: String): Long? {
        val gb = value.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 && it <= 4096.0 } ?: return null
        val unit = 1024.0
        // 1024-based, so "1.5" becomes 1.5 × 1024³ = 1610612736 bytes. The 4096 cap is
        // 4398046511104 bytes, well inside Long. Fractions of a byte are truncated.
        return (gb * unit * unit * unit).toLong()
    }
    // Only the request list gates the screen. The profile may still be loading or failed when the
    // form renders.
    if (remote.loading || remote.error != null) { BusyOrError(remote) { revision++ }; return }
    LazyColumn(modifier = Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { FamStorageHeader(admin) { revision++ } }
        // The quota request form is shown only outside the admin view.
        if (!admin) item {
            val current = profile.value
            val reasonRequired = fc("reason_required")
            val quotaInvalid = fc("quota_invalid")
            Card(border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), colors = CardDefaults.cardColors(MajesticBrand.SlatePanel), shape = MajesticBrand.PanelShape) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(fc("storage_request_help"), style = FcType.meta)
                    Text("${fc("storage_quota_label")} ${vm.formatSize(num(current, "maxBytes").toLong())} / ${vm.formatSize(num(current, "totalBytes").toLong())}")
                    RequestField(fc("quota_size_gb"), quota, { quota = it }, Modifier.testTag("storage:quota-gb"), KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    RequestField(fc("request_reason"), note, { note = it }, Modifier.testTag("storage:request-reason"))
                    error?.let { Text(it, color = p.danger) }
                    // The reason is checked before the size, so when both are wrong only the
                    // reason error shows. The reason is sent trimmed.
                    Button(modifier = Modifier.testTag("storage:submit-request"), enabled = !busy, onClick = {
                        val requested = bytes(quota)
                        if (note.isBlank()) error = reasonRequired
                        else if (requested == null) error = quotaInvalid
                        else action("/api/storage/request", JsonObject(mapOf("quotaBytes" to JsonPrimitive(requested), "reason" to JsonPrimitive(note.trim()))))
                    }) { Text(if (busy) fc("working") else fc("send_request")) }
                }
            }
        }
        // Admins get an extra card listing the display names from the "full" rows.
        if (admin && rows(remote.value, "full").isNotEmpty()) item {
            Card(border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), colors = CardDefaults.cardColors(MajesticBrand.SlatePanel), shape = MajesticBrand.PanelShape) {
                Column(Modifier.padding(16.dp)) { rows(remote.value, "full").forEach { Text(str(it, "displayName"), style = FcType.item) } }
            }
        }
        if (rows(remote.value).isEmpty()) item { EmptyPanel(fc("storage_requests_empty_title"), fc("storage_requests_empty_help")) }
        items(rows(remote.value), key = { str(it, "id") }) { element ->
            Card(modifier = Modifier.testTag("storage:request:${str(element, "id")}"), border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), colors = CardDefaults.cardColors(MajesticBrand.SlatePanel), shape = MajesticBrand.PanelShape) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Admins see the requester's name as the card title, and users see the status,
                    // since all listed requests are their own.
                    Text(if (admin) str(element, "displayName") else fcStatusLabel(str(element, "status")), style = FcType.item)
                    WrappingMagicLabels(fc("requested_size"), vm.formatSize(num(element, "requestedBytes").toLong()), fc("status_label"), fcStatusLabel(str(element,"status")), modifier = Modifier.fillMaxWidth())
                    WrappingMagicLabels(fc("storage_contact"), str(element, "contact").ifBlank { fc("not_provided") }, fc("created_label"), vm.formatTime(str(element, "createdAt")), modifier = Modifier.fillMaxWidth())
                    str(element,"reason").takeIf { it.isNotBlank() }?.let { WrappingMagicLabels(fc("request_reason"), it, modifier = Modifier.fillMaxWidth()) }
                    SpecialMaskDivider()
                    WrappingArcaneActions(Modifier.fillMaxWidth()) {
                        // Approve and deny are offered only for pending requests. Both post an
                        // empty JSON object.
                        if (admin && str(element, "status") == "pending") {
                            Button(modifier = Modifier.testTag("storage:approve:${str(element, "id")}"), enabled = !busy, onClick = { action("/api/admin/storage/requests/${str(element, "id")}/approve", JsonObject(emptyMap())) }) { Text(fc("approve")) }
                            OutlinedButton(modifier = Modifier.testTag("storage:deny:${str(element, "id")}"), enabled = !busy, colors = ButtonDefaults.outlinedButtonColors(contentColor = p.danger), border = BorderStroke(1.dp, p.danger), shape = MajesticBrand.ButtonShape, onClick = { action("/api/admin/storage/requests/${str(element, "id")}/deny", JsonObject(emptyMap())) }) { Text(fc("deny")) }
                        } else if (!admin && str(element, "status") == "pending") {
                            Text(fc("waiting_for_approval"))
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FamQueueActions(vm: AppViewModel, kind: String, item: JsonElement, refresh: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Keyed on kind and id, so the pending action and message do not carry over when this
    // composable is reused for another item.
    var action by rememberSaveable(kind, str(item, "id")) { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var message by rememberSaveable(kind, str(item, "id")) { mutableStateOf("") }
    // Items without an id get no actions, since the id is part of every action request.
    if (str(item, "id").isBlank()) return
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // canControl offers both pause and resume whatever the item's current state.
        if (flag(item, "canControl")) listOf("pause", "resume").forEach { name -> OutlinedButton(onClick = { action = name; message = "" }) { FamQueueActionLabel(name) } }
        if (flag(item, "canImport")) OutlinedButton(onClick = { action = "retry-import"; message = "" }) { Text(fc("retry_import")) }
    }
    // Refresh is offered alongside the message because the caller's list is not reloaded here.
    if (message.isNotBlank()) { Text(message, style = FcType.body); TextButton(onClick = refresh) { Text(fc("refresh")) } }
    val selected = action
    if (selected.isNotBlank()) AlertDialog(
        onDismissRequest = { if (!busy) action = "" },
        confirmButton = {
            val submitted = fc("request_submitted")
            TextButton(modifier = Modifier.testTag("queue:confirm-action"), enabled = !busy, onClick = { scope.launch {
                busy = true
                // On success the dialog closes and the message stays visible below the buttons. On
                // failure the dialog stays open and the message appears inside it.
                try { withContext(Dispatchers.IO) { vm.service.postDownloadAction(kind, str(item, "id"), selected) }; action = ""; message = submitted } catch (error: Exception) { message = error.message ?: "" } finally { busy = false }
            } }) { Text(if (busy) fc("submitting_request") else fc("confirm")) }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = { action = "" }) { Text(fc("cancel")) } },
        title = { Text(fc("confirm")) },
        text = { Column { Text(str(item, "title")); Text(fc(if (selected == "retry-import") "import_retry_help" else "download_action_help")); Text(message) } },
    )
}

@Composable
fun FamReleases(vm: AppViewModel, kind: String, title: JsonElement, close: () -> Unit, notice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Defaults to the first season numbered above zero, or 0 when there is none. It is saved
    // across configuration changes.
    var season by rememberSaveable { mutableStateOf(rows(title, "seasons").firstOrNull { num(it, "number") > 0 }?.let { num(it, "number").toInt() } ?: 0) }
    var revision by remember { mutableIntStateOf(0) }
    var searched by remember { mutableStateOf(false) }
    var chosen by remember { mutableStateOf<JsonElement?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Indexers are only queried after the user asked for a search.
    val remote = remote(revision) { if (!searched) JsonNull else vm.service.requestJson("GET", "/api/admin/media/acquisition/$kind/${str(title, "serviceId")}/releases${if (kind == "tv") "?seasonNumber=$season" else ""}") }
    BackHandler(onBack = close)
    LazyColumn(contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            FamReleasesHeader(close, title)
        }
        // Picking a season resets searched, so the previous season's results are dropped until the
        // user searches again.
        if (kind == "tv") item { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.horizontalScroll(rememberScrollState())) { rows(title, "seasons").forEach { row -> AssistChip(modifier = Modifier.testTag("acquisition:season:${num(row, "number").toInt()}"), onClick = { season = num(row, "number").toInt(); searched = false }, label = { Text("${fc("season_title")} ${num(row, "number").toInt()}") }) } } }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Search sets searched before bumping revision so the fetch actually runs. Refresh
                // only bumps revision, so before any search it fetches nothing.
                Row(verticalAlignment = Alignment.CenterVertically) { Button(modifier = Modifier.testTag("acquisition:search-indexers"), onClick = { searched = true; revision++ }) { Text(fc("search_indexers")) }; TextButton(onClick = { revision++ }) { Text(fc("refresh")) } }
                if (searched && remote.loading) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(18.dp)); Text(fc("loading")) }
                remote.error?.let { Text(it, color = p.danger) }
                if (searched && !remote.loading && remote.error == null && rows(remote.value).isEmpty()) EmptyPanel(fc("no_releases"), fc("search_after_metadata"))
            }
        }
        // Rows are keyed by token, which must be unique per result list. The token is also what
        // the grab request sends.
        items(rows(remote.value), key = { str(it, "token") }) { row ->
            Card(modifier = Modifier.testTag("acquisition:release:${str(row, "token")}"), border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), colors = CardDefaults.cardColors(MajesticBrand.SlatePanel), shape = MajesticBrand.PanelShape) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(str(row, "title"), style = FcType.item)
                    WrappingMagicLabels(str(row, "indexer"), str(row, "languages").ifBlank { fc("stream_language_unknown") }, vm.formatSize(num(row, "sizeBytes").toLong()), str(row, "protocol").uppercase(), modifier = Modifier.fillMaxWidth())
                    if (flag(row, "seasonPackSuspect")) Text(fc("possible_season_pack"), color = p.danger)
                    WrappingArcaneActions(Modifier.fillMaxWidth()) { Button(modifier = Modifier.testTag("acquisition:choose:${str(row, "token")}"), onClick = { chosen = row; error = "" }) { Text(fc("choose_release")) } }
                }
            }
        }
    }
    val release = chosen
    if (release != null) AlertDialog(
        onDismissRequest = { if (!busy) chosen = null },
        confirmButton = {
            val grabbed = fc("grabbed")
            val submitted = fc("request_submitted")
            TextButton(enabled = !busy && error.isBlank(), onClick = {
                busy = true
                scope.launch {
                    try {
                        // The screen closes as soon as the grab call returns. If "imported" is
                        // true the library is reloaded. Otherwise the notice is openedSettings'
                        // result, or the submitted text when that is null.
                        val state = withContext(Dispatchers.IO) { vm.service.requestJson("POST", "/api/admin/media/acquisition/$kind/${str(title, "serviceId")}/releases/grab", buildJsonObject { put("releaseToken", str(release, "token")) }).jsonObject }
                        close()
                        if (state["imported"]?.jsonPrimitive?.booleanOrNull == true) { notice(grabbed); vm.loadLibrary() }
                        else notice(openedSettings(context, "grab") ?: submitted)
                    } catch (exception: Exception) { error = exception.message ?: "" } finally { busy = false }
                }
            }) { Text(fc("confirm")) }
        },
        dismissButton = { TextButton(enabled = !busy, onClick = { chosen = null }) { Text(fc("cancel")) } },
        title = { Text(fc("confirm_release")) },
        text = { Column { Text(str(release, "title")); Text(fc("release_help")); Text(error) } },
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FamMonitoring(vm: AppViewModel, kind: String, title: JsonElement, refresh: () -> Unit, notice: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The server's monitored flag is part of the key, so a refresh that changes it replaces the
    // local toggle rather than keeping the stale one.
    var monitored by rememberSaveable(kind, str(title, "serviceId"), flag(title, "monitored")) { mutableStateOf(flag(title, "monitored")) }
    // Keyed on the seasons JSON text, so any change in the server's season data reseeds the
    // selection. A Set cannot be saved directly, so the Saver stores it as an IntArray and loses
    // its order.
    var seasons by rememberSaveable(kind, str(title, "serviceId"), rows(title, "seasons").toString(), stateSaver = Saver<Set<Int>, IntArray>(save = { it.toIntArray() }, restore = { it.toSet() })) { mutableStateOf(rows(title, "seasons").filter { flag(it, "monitored") }.map { num(it, "number").toInt() }.toSet()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    Text(fc("monitoring"), style = FcType.title)
    Row(verticalAlignment = Alignment.Top) { Switch(modifier = Modifier.testTag("monitor:enabled"), checked = monitored, onCheckedChange = { monitored = it }); Text(fc("managed_monitored")) }
    if (kind == "tv") FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { rows(title, "seasons").forEach { row -> val seasonNumber = num(row, "number").toInt(); FilterChip(modifier = Modifier.testTag("monitor:season:$seasonNumber"), selected = seasonNumber in seasons, onClick = { seasons = if (seasonNumber in seasons) seasons - seasonNumber else seasons + seasonNumber }, label = { Text("${fc("season_title")} $seasonNumber") }) } }
    Text(fc("monitoring_help"), style = FcType.meta)
    if (error.isNotBlank()) Text(error, color = p.danger)
    Button(enabled = !busy, onClick = {
        busy = true
        scope.launch {
            // Seasons are sent sorted because the saved set has no order. refresh runs only after
            // the PATCH succeeds.
            try { withContext(Dispatchers.IO) { vm.service.requestJson("PATCH", "/api/admin/media/acquisition/$kind/${str(title, "serviceId")}/monitor", buildJsonObject { put("monitored", monitored); put("monitoredSeasons", JsonArray(seasons.sorted().map { JsonPrimitive(it) })) }) }; refresh(); error = "" } catch (exception: Exception) { error = exception.message ?: "" } finally { busy = false }
        }
    }) { Text(fc("monitoring_save")) }
}

/*
 * Builds the trash and storage-request screens and submits an approved release. submitRelease
 * posts the chosen release's token for a title, then reports success, clears the choice and
 * closes, or stores the error text on failure. FamTrash and FamStorage each keep a revision
 * counter, a busy flag and an error state. They pass these to their row, header and dialog
 * helpers, and any change to revision reloads the data. The member request form turns typed
 * gigabytes into bytes with bytes() before sending them through famStorageAction.
 */
package com.talvanex.familycloud.ui

import android.content.Context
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
 * chosen must hold a release when this runs; if it is null, the throw happens inside the try and
 * lands in the catch like a failed request. busy is reset in finally, so it ends false on every
 * path.
 */
internal suspend fun submitRelease(
    notice: (String) -> Unit, context: Context, close: () -> Unit,
    vm: AppViewModel, kind: String, title: JsonElement,
    chosen: MutableState<JsonElement?>, error: MutableState<String?>, busy: MutableState<Boolean>,
) {
    try {
        offMain {
            vm.service.requestJson(
                "POST", "/api/admin/media/acquisition/$kind/${title.str("serviceId")}/releases",
                jb("token" to chosen.value!!.str("token")),
            )
        }
        // This runs only when the request returned without throwing: the notice goes out first,
        // then the picked release is dropped before close is called.
        notice(context.fc("release_submitted")); chosen.value = null; close()
    } catch (e: Exception) {
        // A null exception message becomes an empty string, so error is still set to a non-null
        // value and the failure stays visible.
        error.value = e.message.orEmpty()
    } finally { busy.value = false }
}

/**
 * Lists trashed files with restore, purge and download actions. target holds the item that is
 * waiting for purge confirmation, and busy blocks a second action while one is running.
 */
@Composable
fun FamTrash(vm: AppViewModel, notice: (String) -> Unit, admin: Boolean = true) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as states, so the row, confirm and header share them.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    val busy = remember { mutableStateOf(false) }
    val target = remember { mutableStateOf<JsonElement?>(null) }
    // revision is passed to remote together with the GET, so each increment (retry, refresh,
    // restore, purge) asks for the trash list again.
    val remote = remote(revision) { vm.service.requestJson("GET", "/api/files/trash") }
    // A restore or purge bumps revision: the account's usage changed, so the identity (quota) and
    // other screens refresh.
    LaunchedEffect(revision) { if (revision > 0) { RequestRevision.changed(); vm.refreshIdentity() } }
    // While loading or after a failure, only BusyOrError is shown. Its retry bumps revision, so a
    // retry also fires the effect above and refreshes identity and RequestRevision.
    if (remote.loading || remote.error != null) { BusyOrError(remote) { revision++ }; return }
    // Copied into a local val so the lambdas below can smart-cast it.
    val selected = target.value
    // The dialog shows whenever a target is set. Tapping outside or pressing back does nothing
    // while busy, and cancel is disabled then too, so a purge that is running keeps its dialog.
    if (selected != null) AlertDialog(
        onDismissRequest = { if (!busy.value) target.value = null },
        confirmButton = { TrashConfirmPurgeButton(scope, vm, selected, notice, context, busy, target, revisionState) },
        dismissButton = { TextButton(modifier = Modifier.testTag("trash:cancel-purge"), enabled = !busy.value, onClick = { target.value = null }) { Text(fc("cancel")) } },
        title = { Text(fc("permanently_delete")) },
        text = { Column { Text(str(selected, "name"), style = FcType.item); Text(vm.formatSize(num(selected, "size").toLong())); Text(fc("storage_permanent_explain")) } },
    )
    val items = rows(remote.value)
    LazyColumn(modifier = Modifier.testTag("storage:trash-list"), contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { TrashListHeader(admin, revisionState) }
        if (items.isEmpty()) item { EmptyPanel(fc("storage_empty_trash_title"), fc("storage_empty_trash_help")) }
        // Compose needs lazy keys to be unique, so every trash item's id must be distinct.
        items(items.size, key = { str(items[it], "id") }) { index ->
            val item = items[index]
            Column(Modifier.testTag("storage:resource:trash:${str(item, "id")}")) {
                // FamTrashItemContent returns an item-scope lambda, which is invoked here with
                // this scope and index. The rows share busy, revision and target with the dialog.
                FamTrashItemContent(items, vm, scope, notice, context, busy, revisionState, target).invoke(this@items, index)
                // The download is not gated by busy.
                val downloadLabel = fc("download")
                // The label is read once during composition. It is used both as the button text
                // and as the file name when the item's name is blank.
                OutlinedButton(modifier = Modifier.testTag("storage:download:trash:${str(item, "id")}"), onClick = { download(vm, "/api/files/trash/${str(item, "id")}/download", str(item, "name").ifBlank { downloadLabel }, context, notice) }) { Text(downloadLabel) }
            }
        }
    }
}

/**
 * admin picks between the admin and member request endpoints. Both the request list and the
 * /api/me profile are keyed on the same revision, so one refresh reloads both.
 */
@Composable
fun FamStorage(vm: AppViewModel, notice: (String) -> Unit, admin: Boolean = false) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Held as states, so the request rows (FamStorageItem) and their review actions share them.
    val revisionState = remember { mutableIntStateOf(0) }
    var revision by revisionState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // quota and note survive configuration changes through rememberSaveable; busy and error start
    // over with a fresh remember.
    var quota by rememberSaveable { mutableStateOf("") }
    val noteState = rememberSaveable { mutableStateOf("") }
    var note by noteState
    val remote = remote(revision) { vm.service.requestJson("GET", if (admin) "/api/admin/storage/requests" else "/api/storage/requests") }
    val profile = remote(revision) { vm.service.requestJson("GET", "/api/me") }
    // action binds the shared states once, so each call site passes only the path and the body.
    fun action(path: String, body: JsonElement) = famStorageAction(scope, busyState, errorState, vm, revisionState, noteState, path, body)
    // Only the request list gates the screen. The profile is read as it is below, even if its own
    // load has not finished.
    if (remote.loading || remote.error != null) { BusyOrError(remote) { revision++ }; return }
    LazyColumn(modifier = Modifier.fillMaxSize().imePadding(), contentPadding = PaddingValues(22.dp, 22.dp, 22.dp, 22.dp + LocalBottomChromeInset.current), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { FamStorageHeader(admin) { revision++ } }
        if (!admin) item {
            val current = profile.value
            // Both messages are read during composition so that the click handler can assign them
            // to error.
            val reasonRequired = fc("reason_required")
            val quotaInvalid = fc("quota_invalid")
            Card(border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), colors = CardDefaults.cardColors(MajesticBrand.SlatePanel), shape = MajesticBrand.PanelShape) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(fc("storage_request_help"), style = FcType.meta)
                    Text("${fc("storage_quota_label")} ${vm.formatSize(num(current, "maxBytes").toLong())} / ${vm.formatSize(num(current, "totalBytes").toLong())}")
                    RequestField(fc("quota_size_gb"), quota, { quota = it }, Modifier.testTag("storage:quota-gb"), KeyboardOptions(keyboardType = KeyboardType.Decimal))
                    RequestField(fc("request_reason"), note, { note = it }, Modifier.testTag("storage:request-reason"))
                    error?.let { Text(it, color = p.danger) }
                    Button(modifier = Modifier.testTag("storage:submit-request"), enabled = !busy, onClick = {
                        val requested = bytes(quota)
                        if (note.isBlank()) error = reasonRequired
                        else if (requested == null) error = quotaInvalid
                        else action("/api/storage/request", JsonObject(mapOf("quotaBytes" to JsonPrimitive(requested), "reason" to JsonPrimitive(note.trim()))))
                    }) { Text(if (busy) fc("working") else fc("send_request")) }
                }
            }
        }
        // The admin-only card lists the displayName of each entry under the response's "full" key,
        // and appears only when that list is non-empty.
        if (admin && rows(remote.value, "full").isNotEmpty()) item {
            Card(border = BorderStroke(1.dp, MajesticBrand.ForesterPanelBorder), colors = CardDefaults.cardColors(MajesticBrand.SlatePanel), shape = MajesticBrand.PanelShape) {
                Column(Modifier.padding(16.dp)) { rows(remote.value, "full").forEach { Text(str(it, "displayName"), style = FcType.item) } }
            }
        }
        // The empty panel appears above an item block of size zero, which renders nothing.
        if (rows(remote.value).isEmpty()) item { EmptyPanel(fc("storage_requests_empty_title"), fc("storage_requests_empty_help")) }
        val requests = rows(remote.value)
        items(requests.size, key = { str(requests[it], "id") }) { index ->
            val element = requests[index]
            Column(Modifier.testTag("storage:request:${str(element, "id")}"), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // FamStorageItem receives the whole list and the index, along with the same busy,
                // error, note and revision states that action uses.
                FamStorageItem(requests, index, admin, vm, context, scope, noteState, busyState, errorState, revisionState)
                // The contact, date and reason, which the request's card (RequestCard) does not show.
                WrappingMagicLabels(fc("storage_contact"), str(element, "contact").ifBlank { fc("not_provided") }, fc("created_label"), vm.formatTime(str(element, "createdAt")), modifier = Modifier.fillMaxWidth())
                // The reason row is added only when the request carries non-blank reason text.
                str(element, "reason").takeIf { it.isNotBlank() }?.let { WrappingMagicLabels(fc("request_reason"), it, modifier = Modifier.fillMaxWidth()) }
            }
        }
    }
}

// Gigabytes typed by the user as bytes; null unless finite and within (0, 4096]. Shared by the
// member's request form and the admin's approval.
internal fun bytes(value: String): Long? {
    val gb = value.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 && it <= 4096.0 } ?: return null
    val unit = 1024.0
    // Worked example: "2" gives 2147483648, and the upper bound 4096 gives 4398046511104, which
    // fits in a Long. toLong truncates fractions, so "0.000000001" gives 1.
    return (gb * unit * unit * unit).toLong()
}

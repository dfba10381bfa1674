package com.talvanex.familycloud.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The clean-up workspace Home's storage card opens for one category ("all", "photos", …): the
 * server's inventory of the account's files, browsed or as duplicate sets, a selection built by
 * rule or by hand, and the selection's move to the server trash through a review plan. The server
 * trash opens from here too. [changed] tells Home its usage figures are stale.
 */
@Composable
fun StorageWorkspace(vm: AppViewModel, category: String, close: () -> Unit, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // "" until the first scan answers; every later request names this job.
    val jobId = rememberSaveable { mutableStateOf("") }
    val mode = rememberSaveable { mutableStateOf("browse") }
    val filters = rememberSaveable(stateSaver = StorageFilters.Saver) { mutableStateOf(StorageFilters(category = category)) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<JsonElement?>(null) }
    val selection = remember { mutableStateOf<JsonElement?>(null) }
    val localAction = remember { mutableStateOf<JsonElement?>(null) }
    val plan = remember { mutableStateOf<JsonElement?>(null) }
    val offset = remember { mutableIntStateOf(0) }
    val all = remember { mutableStateOf(listOf<JsonElement>()) }
    val revision = remember { mutableIntStateOf(0) }
    val backupKeeper = rememberSaveable { mutableStateOf("") }
    val trash = rememberSaveable { mutableStateOf(false) }
    val editingFilters = rememberSaveable { mutableStateOf(false) }
    val ruleMenu = remember { mutableStateOf(false) }
    val folderRule = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    // Home's card opens the server's files; comparing phone backups is the photo page's own scan.
    val comparePhoneBackups = false
    val filesMode = true
    val duplicateFiles = mode.value == "duplicates"
    val canManage = !busy.value
    fun start(next: String) = storageWorkspaceStart(scope, mode, busy, error, offset, all, selection, localAction, comparePhoneBackups, listState, filesMode, vm, jobId, info, backupKeeper, revision, next)
    LaunchedEffect(Unit) { if (jobId.value.isEmpty()) start(mode.value) }
    // One page of the job's rows for the current mode and filters; offset 0 starts the list over.
    val data = remote(listOf(jobId.value, mode.value, filters.value, offset.intValue, revision.intValue)) {
        if (jobId.value.isEmpty()) JsonNull
        else vm.service.requestJson("GET", "/api/storage/inventory/${jobId.value}/items?${filters.value.query(duplicateFiles)}&offset=${offset.intValue}")
    }
    LaunchedEffect(data.value) {
        if (!data.loading && data.error == null && data.value != JsonNull) {
            all.value = if (offset.intValue == 0) rows(data.value) else (all.value + rows(data.value)).distinctBy { str(it, "id") }
            info.value = data.value
        }
    }
    BackHandler { if (trash.value) trash.value = false else close() }
    CompositionLocalProvider(LocalBottomChromeInset provides 0.dp) {
        Surface(Modifier.fillMaxSize().testTag("storage:workspace"), color = p.canvas) {
            // The trash takes the whole workspace; back returns to the scan.
            if (trash.value) { FamTrash(vm, { notice.value = it; changed() }); return@Surface }
            LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { PageHeading(fc("storage_browser_title"), fc("storage_browser_help"), PaddingValues(0.dp)) }
                        TextButton(close, Modifier.testTag("storage:close")) { Text(fc("close")) }
                    }
                }
                item { with(StorageActionsItem(mode, scope, comparePhoneBackups, filesMode, vm, jobId, backupKeeper, listState, canManage, trash, busy, error, offset, all, selection, localAction, info, revision)) { invoke() } }
                // The name, type, size and date filters narrow the rows the scan lists (StorageFilterEditor).
                item { OutlinedButton({ editingFilters.value = true }, Modifier.testTag("storage:filters"), enabled = canManage) { Text(fc("storage_filters")) } }
                error.value?.let { item { DangerText(it)(this) } }
                notice.value?.let { item { Text(it, Modifier.testTag("storage:notice"), style = FcType.meta) } }
                if (busy.value || (data.loading && all.value.isEmpty())) item { Text(fc("storage_scanning"), style = FcType.meta) }
                if (duplicateFiles) item {
                    StorageWorkspaceItemContent(busy.value, data, context, vm, info, canManage, scope, jobId, comparePhoneBackups, filters, mode, duplicateFiles, busy, error, notice, selection, offset, all, revision, ruleMenu, folderRule)
                }
                selection.value?.takeIf { num(it, "count") > 0 }?.let { chosen ->
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(context.getString(R.string.fa_storage_selection_summary, num(chosen, "count").toInt(), vm.formatSize(num(chosen, "bytes").toLong())), Modifier.weight(1f).testTag("storage:selection-count"), style = FcType.item)
                            // The plan lists what the server will move; nothing moves until it is confirmed.
                            Button({ review(scope, busy, error, vm, jobId, plan) }, Modifier.testTag("storage:batch-delete"), enabled = canManage && num(chosen, "protectedCount") == 0.0) { Text(fc("storage_review_delete")) }
                        }
                    }
                }
                itemsIndexed(all.value, key = { _, row -> str(row, "id") }) { index, row ->
                    // Duplicate sets start with a line naming the set's size.
                    if (duplicateFiles && (index == 0 || str(all.value[index - 1], "duplicateGroup") != str(row, "duplicateGroup")))
                        Text(fc("files_duplicate_original"), color = P.textSecondary, style = FcType.meta)
                    StorageRow(row, vm, duplicateFiles, canManage, SelectionToggle(row, scope, busy, error, notice, duplicateFiles, context, vm, jobId, comparePhoneBackups, filters, mode, selection, offset, all, revision))
                    if (duplicateFiles) TextButton(KeepCopyAction(row, scope, busy, error, notice, duplicateFiles, context, vm, jobId, comparePhoneBackups, filters, mode, selection, offset, all, revision), Modifier.testTag("storage:keep:${str(row, "id")}"), enabled = canManage) { Text(fc("storage_keep")) }
                }
                // A further page exists while the server names its offset.
                obj(data.value)["nextOffset"]?.takeUnless { it == JsonNull }?.let { next ->
                    item { TextButton({ offset.intValue = num(data.value, "nextOffset").toInt() }) { Text(fc("load_more")) } }
                }
            }
            // Applied filters start the list over from its first page.
            if (editingFilters.value) StorageFilterEditor(filters.value, { editingFilters.value = false }) {
                filters.value = it; offset.intValue = 0; all.value = emptyList(); editingFilters.value = false
            }
            plan.value?.let { chosen ->
                AlertDialog(
                    onDismissRequest = { if (!busy.value) plan.value = null },
                    title = { Text(fc("storage_review_delete")) },
                    text = { Column { Text(context.getString(R.string.fa_storage_selection_summary, num(chosen, "count").toInt(), vm.formatSize(num(chosen, "bytes").toLong()))); Text(fc("storage_trash_explain")) } },
                    confirmButton = { TextButton({ commit(scope, busy, error, notice, vm, jobId, chosen, plan, selection, offset, revision, context, changed) }, Modifier.testTag("storage:review:confirm"), enabled = !busy.value) { Text(fc("confirm")) } },
                    dismissButton = { TextButton({ plan.value = null }, Modifier.testTag("storage:review:cancel"), enabled = !busy.value) { Text(fc("cancel")) } },
                )
            }
        }
    }
}

/** One inventory row: the tick that adds it to or takes it out of the selection, its name, place and size. */
@Composable
private fun StorageRow(row: JsonElement, vm: AppViewModel, duplicateFiles: Boolean, canManage: Boolean, toggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().testTag("storage:item:${str(row, "id")}"), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(flag(row, "selected"), toggle, Modifier.testTag("storage:select:${str(row, "id")}"), enabled = canManage)
        Column(Modifier.weight(1f)) {
            Text(str(row, "name"), style = FcType.item)
            Text(fc(if (str(row, "space") == "family") "family" else "files") + " / " + str(row, "path") + " · " + vm.formatSize(num(row, "size").toLong()), color = P.textSecondary, style = FcType.meta)
        }
    }
}

/**
 * Starts a scan of the account's files in [next] mode ("browse" or "duplicates"). Everything the
 * last scan left (rows, selection, running action, chosen keeper) is dropped first, so nothing of
 * an old job is acted on.
 */
internal fun storageWorkspaceStart(
    scope: CoroutineScope, mode: MutableState<String>, busy: MutableState<Boolean>, error: MutableState<String?>,
    offset: MutableIntState, all: MutableState<List<JsonElement>>, selection: MutableState<JsonElement?>,
    localAction: MutableState<JsonElement?>, comparePhoneBackups: Boolean, listState: LazyListState, filesMode: Boolean,
    vm: AppViewModel, jobId: MutableState<String>, info: MutableState<JsonElement?>, backupKeeper: MutableState<String>,
    revision: MutableIntState, next: String,
) {
    mode.value = next; busy.value = true; error.value = null
    offset.intValue = 0; all.value = emptyList(); selection.value = null; localAction.value = null; backupKeeper.value = ""
    scope.launch {
        try {
            val job = withContext(Dispatchers.IO) {
                storageStartRequest(vm, buildJsonObject {
                    put("scope", if (filesMode) "files" else "photos")
                    put("mode", next)
                    put("comparePhoneBackups", comparePhoneBackups)
                })
            }
            jobId.value = str(job, "id").ifBlank { str(job, "jobId") }
            info.value = job
            revision.intValue++
            listState.scrollToItem(0)
        } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}

/**
 * Changes the job's selection: "add"/"remove" the given rows, "clear", "keep-copy" (the other
 * copies of that row's set), "duplicate-rule" (every set but the copy [keep] names: "oldest",
 * "newest"). The list reloads so every row shows whether it is selected.
 */
internal fun select(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>,
    duplicateFiles: Boolean, context: Context, vm: AppViewModel, jobId: MutableState<String>, comparePhoneBackups: Boolean,
    filters: MutableState<StorageFilters>, mode: MutableState<String>, selection: MutableState<JsonElement?>,
    offset: MutableIntState, all: MutableState<List<JsonElement>>, revision: MutableIntState,
    operation: String, items: List<String>? = null, keep: String? = null,
) {
    busy.value = true; error.value = null
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) { storageSelectRequest(vm, jobId, operation, items, comparePhoneBackups, rule = keep, filters = filters, mode = mode) }
            selection.value = result
            notice.value = context.getString(R.string.fa_storage_selection_summary, num(result, "count").toInt(), vm.formatSize(num(result, "bytes").toLong()))
            offset.intValue = 0; revision.intValue++
        } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}

/** Asks the server for the plan that trashes the selection; the dialog shows it before anything moves. */
private fun review(scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, vm: AppViewModel, jobId: MutableState<String>, plan: MutableState<JsonElement?>) {
    busy.value = true; error.value = null
    scope.launch {
        try { plan.value = Json.parseToJsonElement(withContext(Dispatchers.IO) { storageReviewRequest(vm, jobId, "trash", null, null, null) }) }
        catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}

/** Runs a reviewed plan; the moved files wait in the server trash, and the scan and Home's figures refresh. */
private fun commit(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>, vm: AppViewModel,
    jobId: MutableState<String>, chosen: JsonElement, plan: MutableState<JsonElement?>, selection: MutableState<JsonElement?>,
    offset: MutableIntState, revision: MutableIntState, context: Context, changed: () -> Unit,
) {
    busy.value = true; error.value = null
    scope.launch {
        try {
            withContext(Dispatchers.IO) { vm.service.requestJson("POST", "/api/storage/inventory/${jobId.value}/actions", jb("planId" to str(chosen, "id"), "shared" to false)) }
            plan.value = null; selection.value = null; offset.intValue = 0; revision.intValue++
            notice.value = fc(context, "storage_trash_done")
            changed()
        } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}

/** Stops the scan ([scan]) or the file action the job runs; the list reloads to show where it stopped. */
internal fun stop(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, vm: AppViewModel,
    jobId: MutableState<String>, revision: MutableIntState, scan: Boolean,
) {
    busy.value = true; error.value = null
    scope.launch {
        try { withContext(Dispatchers.IO) { storageStopRequest(vm, scan, jobId) }; revision.intValue++ }
        catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}

/** A file action (copy, move, trash) as the server reports it: stopped while it runs ([active]), dismissed once done. */
@Composable
internal fun StorageActionStatus(vm: AppViewModel, action: JsonElement, active: Boolean, stop: () -> Unit, dismiss: () -> Unit) = Panel(Modifier.testTag("storage:action")) {
    val running = str(action, "status") == "running"
    Text(fc(if (running) "storage_file_action_running" else "storage_file_action_complete"), style = FcType.item)
    Text(vm.formatSize(num(action, "bytes").toLong()), color = P.textSecondary, style = FcType.meta)
    if (running) TextButton(stop, Modifier.testTag("storage:action:stop"), enabled = active) { Text(fc("storage_stop_action")) }
    else TextButton(dismiss, Modifier.testTag("storage:action:dismiss")) { Text(fc("dismiss")) }
}

package com.talvanex.familycloud.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.ApiException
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
 * server's inventory of the account's files, browsed or as duplicate sets (the [start] mode), a selection built by
 * rule or by hand, and the selection's copy, move or move to the server trash through a review
 * plan. The server trash opens from here too. [changed] tells Home its usage figures are stale.
 * This holds the workspace's state; StorageWorkspaceContent draws it.
 */
@Composable
fun StorageWorkspace(vm: AppViewModel, category: String, close: () -> Unit, changed: () -> Unit, start: String = "browse") {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // "" until the first scan answers; every later request names this job.
    val jobId = rememberSaveable { mutableStateOf("") }
    val mode = rememberSaveable { mutableStateOf(start) }
    val filters = rememberSaveable(stateSaver = StorageFilters.Saver) { mutableStateOf(StorageFilters(category = category)) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<JsonElement?>(null) }
    val selection = remember { mutableStateOf<JsonElement?>(null) }
    val localAction = remember { mutableStateOf<JsonElement?>(null) }
    val offset = remember { mutableIntStateOf(0) }
    val all = remember { mutableStateOf(listOf<JsonElement>()) }
    val revision = remember { mutableIntStateOf(0) }
    val backupKeeper = rememberSaveable { mutableStateOf("") }
    val trash = rememberSaveable { mutableStateOf(false) }
    val editingFilters = rememberSaveable { mutableStateOf(false) }
    val ruleMenu = remember { mutableStateOf(false) }
    val folderRule = remember { mutableStateOf<String?>(null) }
    // A row's file opened in a viewer or its details, and the plan under review, as JSON text.
    val documentJson = rememberSaveable { mutableStateOf<String?>(null) }
    val viewingJson = rememberSaveable { mutableStateOf<String?>(null) }
    val detailsJson = rememberSaveable { mutableStateOf<String?>(null) }
    val planJson = rememberSaveable { mutableStateOf<String?>(null) }
    // What a copy, move or trash names (no ids: the whole selection), and where a copy or move goes
    // ("" until the destination picker answers).
    val actionItems = remember { mutableStateOf(listOf<String>()) }
    val destinationSpace = remember { mutableStateOf("") }
    val destinationAction = remember { mutableStateOf<String?>(null) }
    val dismissedAction = remember { mutableStateOf<String?>(null) }
    val searchVisible = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Home's card opens the server's files; comparing phone backups is the photo page's own scan.
    val comparePhoneBackups = false
    val filesMode = true
    val duplicateFiles = mode.value == "duplicates"
    val canManage = !busy.value
    LaunchedEffect(Unit) {
        if (jobId.value.isEmpty()) storageWorkspaceStart(scope, mode, busy, error, offset, all, selection, localAction, comparePhoneBackups, listState, filesMode, vm, jobId, info, backupKeeper, revision, mode.value)
    }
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
    fun parsed(json: String?): JsonElement = json?.let { Json.parseToJsonElement(it) } ?: JsonNull
    val action = localAction.value ?: JsonNull
    StorageWorkspaceContent(
        documentJson, parsed(viewingJson.value), viewingJson, parsed(detailsJson.value), detailsJson, trash, changed, close, vm,
        editingFilters, filters, LocalSoftwareKeyboardController.current, folderRule, scope, jobId, comparePhoneBackups, mode,
        duplicateFiles, context, planJson, parsed(planJson.value), revision, LocalFocusManager.current, notice, actionItems, busy,
        error, destinationSpace, destinationAction, canManage, busy.value, listState, {}, data, backupKeeper, filesMode,
        searchVisible, action, dismissedAction, action != JsonNull && str(action, "id") != dismissedAction.value,
        fc("storage_browser_title"), offset, all, selection, localAction, info, ruleMenu,
    )
}

/**
 * The workspace's body: the actions, the filters, the duplicate rules, the selection bar and the
 * scanned rows (StorageItemContent); over them the filter editor, the copy and move destination
 * picker, the review of a plan and a row's details. The server trash takes the whole workspace.
 */
@Composable
internal fun StorageWorkspaceScreen(
    documentJson: MutableState<String?>, viewing: JsonElement, viewingJson: MutableState<String?>, details: JsonElement,
    detailsJson: MutableState<String?>, trash: MutableState<Boolean>, changed: () -> Unit, close: () -> Unit, vm: AppViewModel,
    editingFilters: MutableState<Boolean>, filters: MutableState<StorageFilters>, keyboard: SoftwareKeyboardController?,
    folderRule: MutableState<String?>, scope: CoroutineScope, jobId: MutableState<String>, comparePhoneBackups: Boolean,
    mode: MutableState<String>, duplicateFiles: Boolean, context: Context, planJson: MutableState<String?>, plan: JsonElement,
    revision: MutableIntState, focus: FocusManager, notice: MutableState<String?>, actionItems: MutableState<List<String>>,
    busy: MutableState<Boolean>, error: MutableState<String?>, destinationSpace: MutableState<String>,
    destinationAction: MutableState<String?>, canManage: Boolean, scanActive: Boolean, listState: LazyListState,
    openDeviceCategory: () -> Unit, data: Remote, backupKeeper: MutableState<String>, filesMode: Boolean,
    searchVisible: MutableState<Boolean>, action: JsonElement, dismissedAction: MutableState<String?>, actionActive: Boolean,
    filesTitle: String, offset: MutableIntState, all: MutableState<List<JsonElement>>, selection: MutableState<JsonElement?>,
    localAction: MutableState<JsonElement?>, info: MutableState<JsonElement?>, ruleMenu: MutableState<Boolean>,
) {
    BackHandler { if (trash.value) trash.value = false else close() }
    Box(Modifier.fillMaxSize().testTag("storage:workspace")) {
        // The trash takes the whole workspace; back returns to the scan.
        if (trash.value) { FamTrash(vm, { notice.value = it; changed() }); return@Box }
        LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { PageHeading(filesTitle, fc("storage_browser_help"), PaddingValues(0.dp)) }
                    // Shows or hides the live name search (StorageSearchItem).
                    IconButton({ searchVisible.value = !searchVisible.value }, Modifier.testTag("storage:search-toggle")) { Icon(FcIcons.search, fc("search")) }
                    TextButton(close, Modifier.testTag("storage:close")) { Text(fc("close")) }
                }
            }
            item { with(StorageActionsItem(mode, scope, comparePhoneBackups, filesMode, vm, jobId, backupKeeper, listState, canManage, trash, busy, error, offset, all, selection, localAction, info, revision)) { invoke() } }
            // The name, type, size and date filters narrow the rows the scan lists (StorageFilterEditor).
            item { OutlinedButton({ editingFilters.value = true }, Modifier.testTag("storage:filters"), enabled = canManage) { Text(fc("storage_filters")) } }
            if (searchVisible.value) item { with(StorageSearchItem(focus, keyboard, filters, offset, all)) { Content() } }
            // Browsing: how many files the filters let through, and their selection ("matching").
            if (!duplicateFiles) item { VideoStorageMatchingItem(context, vm, canManage, scope, jobId, comparePhoneBackups, filters, mode, duplicateFiles, info, busy, error, notice, selection, offset, all, revision) }
            error.value?.let { item { DangerText(it)(this) } }
            notice.value?.let { item { Text(it, Modifier.testTag("storage:notice"), style = FcType.meta) } }
            // The last copy, move or trash, until it is dismissed.
            if (action != JsonNull && str(action, "id") != dismissedAction.value) item { StorageActionItem(vm, action, actionActive, scope, jobId, dismissedAction, busy, error, revision)(this) }
            if (scanActive || (data.loading && all.value.isEmpty())) item { Text(fc("storage_scanning"), style = FcType.meta) }
            if (duplicateFiles) item {
                StorageWorkspaceItemContent(scanActive, data, context, vm, info, canManage, scope, jobId, comparePhoneBackups, filters, mode, duplicateFiles, busy, error, notice, selection, offset, all, revision, ruleMenu, folderRule)
            }
            // Keeps the copies from one source and selects the others ("keep-source"). Keyed, so its
            // open chooser stays open when a row above it (the scanning note) comes or goes.
            if (duplicateFiles) item(key = "keep-source") {
                StorageKeeperItem(backupKeeper, canManage, scanActive, busy.value, info.value, selection.value, { operation, keep ->
                    select(scope, busy, error, notice, duplicateFiles, context, vm, jobId, comparePhoneBackups, filters, mode, selection, offset, all, revision, operation, keep = keep)
                }) { storageWorkspaceStart(scope, mode, busy, error, offset, all, selection, localAction, comparePhoneBackups, listState, filesMode, vm, jobId, info, backupKeeper, revision, mode.value) }
            }
            // The plan lists what the server will do; nothing moves until it is confirmed.
            if (num(selection.value, "count") > 0) item {
                SelectionActions(context, vm, scope, jobId, comparePhoneBackups, filters, mode, duplicateFiles, canManage, selection, busy, error, notice, offset, all, revision, focus, keyboard, planJson, actionItems, destinationSpace, destinationAction, backupKeeper)()
            }
            items(all.value.size, key = { str(all.value[it], "id") }) { index ->
                StorageItemContent(all.value, duplicateFiles, context, vm, filesMode, comparePhoneBackups, scope, jobId, filters, mode, canManage, focus, keyboard, viewingJson, documentJson, detailsJson, planJson, all, busy, error, notice, selection, offset, revision, actionItems, destinationSpace, destinationAction)(this, index)
            }
            // A further page exists while the server names its offset.
            if (obj(data.value)["nextOffset"]?.takeUnless { it == JsonNull } != null) {
                item { TextButton({ offset.intValue = num(data.value, "nextOffset").toInt() }) { Text(fc("load_more")) } }
            }
        }
        // Applied filters start the list over from its first page.
        if (editingFilters.value) StorageFilterEditor(filters.value, { editingFilters.value = false }) {
            filters.value = it; offset.intValue = 0; all.value = emptyList(); editingFilters.value = false
        }
        // A copy or move asks where to first; the chosen folder makes the plan.
        destinationAction.value?.takeIf { (it == "copy" || it == "move") && destinationSpace.value.isEmpty() }?.let { chosen ->
            StorageDestination(vm, chosen, currentIndex = actionItems.value.size.takeIf { it > 0 } ?: num(selection.value, "count").toInt(), close = { destinationAction.value = null }) { space, path ->
                destinationSpace.value = space
                review(scope, busy, error, vm, jobId, planJson, destinationAction, chosen, actionItems.value.ifEmpty { null }, space, path)
            }
        }
        if (plan != JsonNull) StorageActionReview(vm, jobId.value, plan, { planJson.value = null; destinationAction.value = null }, { shared ->
            commit(scope, busy, error, notice, vm, jobId, plan, shared, planJson, destinationAction, selection, localAction, offset, revision, context, changed)
        }, busy.value, error.value)
        // A row's details; viewers open from Files itself.
        if (details != JsonNull) FileDetails(vm, str(details, "space"), str(details, "path")) { detailsJson.value = null }
    }
}

/** One scanned file: the tick that adds it to or takes it out of the selection ([select]), its name, place and size; a tap opens it. [group] selects its duplicate set. */
@Composable
internal fun StorageBrowserRow(
    vm: AppViewModel, row: JsonElement, manageEnabled: Boolean, select: () -> Unit, open: () -> Unit, action: (String) -> Unit,
    details: () -> Unit, actions: Boolean, filesMode: Boolean, group: (() -> Unit)?,
) {
    Row(Modifier.fillMaxWidth().testTag("storage:item:${str(row, "id")}"), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(flag(row, "selected"), { select() }, Modifier.testTag("storage:select:${str(row, "id")}"), enabled = manageEnabled)
        Column(Modifier.weight(1f).clickable(onClick = open)) {
            Text(str(row, "name"), style = FcType.item)
            Text(fc(if (str(row, "space") == "family") "family" else "files") + " / " + str(row, "path") + " · " + vm.formatSize(num(row, "sizeBytes").toLong()), color = P.textSecondary, style = FcType.meta)
        }
        if (group != null) TextButton(group, enabled = manageEnabled) { Text(fc("storage_select_set")) }
        if (actions) IconButton(details) { Icon(FcIcons.info, fc("storage_open_details")) }
    }
}

/** The selection a row's tick asks for, through SelectionToggle with the row's job, filters and mode. */
internal object StorageDomain {
    fun selectionForCard(
        item: JsonElement, scope: CoroutineScope, vm: AppViewModel, jobId: String, selectedBackups: Boolean, filters: StorageFilters,
        duplicates: Boolean, video: Boolean, context: Context, busy: MutableState<Boolean>, error: MutableState<String?>,
        notice: MutableState<String?>, selection: MutableState<JsonElement?>, offset: MutableIntState,
        items: MutableState<List<JsonElement>>, selected: MutableIntState,
    ) = SelectionToggle(item, scope, busy, error, notice, video, context, vm, mutableStateOf(jobId), selectedBackups, mutableStateOf(filters),
        mutableStateOf(if (duplicates) "duplicates" else "browse"), selection, offset, items, selected)(!flag(item, "selected"))
}

/** Keeps [anchor] and selects the other copies of its set (KeepCopyAction). */
internal fun selectLoser(
    anchor: JsonElement, scope: CoroutineScope, vm: AppViewModel, jobId: String, selectedBackups: Boolean, filters: StorageFilters,
    duplicates: Boolean, video: Boolean, context: Context, busy: MutableState<Boolean>, error: MutableState<String?>,
    notice: MutableState<String?>, selection: MutableState<JsonElement?>, offset: MutableIntState,
    items: MutableState<List<JsonElement>>, selected: MutableIntState,
) = KeepCopyAction(anchor, scope, busy, error, notice, video, context, vm, mutableStateOf(jobId), selectedBackups, mutableStateOf(filters),
    mutableStateOf(if (duplicates) "duplicates" else "browse"), selection, offset, items, selected)()

/** A failed storage request as the workspace shows it: the server's message, or the network note. */
internal fun storageError(vm: AppViewModel, error: Throwable): String = (error as? ApiException)?.message ?: fc(vm.getApplication(), "network_error")

/** The plan that brings one scanned file into the account's files; the review shows it before anything runs. */
internal suspend fun AppViewModel.storageImportAction(jobId: String, id: String): JsonElement =
    offMain { service.requestJson("POST", "/api/storage/inventory/$jobId/reviews", jb("action" to "import", "items" to listOf(id))) }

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
            val job = offMain {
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
 * copies of that row's set), "duplicate-set" (that row's whole set), "matching" (what the filters
 * let through), "duplicate-rule" (every set but the copy [keep] names: "oldest", "newest"),
 * "keep-source" (every set's copies but those from the source [keep] names). The list reloads so
 * every row shows whether it is selected.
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
            val result = offMain { storageSelectRequest(vm, jobId, operation, items, comparePhoneBackups, keepSource = keep.takeIf { operation == "keep-source" }, rule = keep.takeIf { operation != "keep-source" }, filters = filters, mode = mode) }
            selection.value = result
            notice.value = context.getString(R.string.fa_storage_selection_summary, num(result, "count").toInt(), vm.formatSize(num(result, "bytes").toLong()))
            offset.intValue = 0; revision.intValue++
        } catch (e: Exception) { error.value = e.message } finally { busy.value = false }
    }
}

/** Asks the server for the plan of a copy or move to the chosen folder; the review shows it before anything runs. */
private fun review(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, vm: AppViewModel, jobId: MutableState<String>,
    planJson: MutableState<String?>, destinationAction: MutableState<String?>, action: String, items: List<String>?, space: String, path: String,
) {
    busy.value = true; error.value = null
    scope.launch {
        try { planJson.value = offMain { storageReviewRequest(vm, jobId, action, items, space, path) } }
        catch (e: Exception) { error.value = e.message; destinationAction.value = null } finally { busy.value = false }
    }
}

/** Runs a reviewed plan; trashed files wait in the server trash, and the scan and Home's figures refresh. */
private fun commit(
    scope: CoroutineScope, busy: MutableState<Boolean>, error: MutableState<String?>, notice: MutableState<String?>, vm: AppViewModel,
    jobId: MutableState<String>, chosen: JsonElement, shared: Boolean, planJson: MutableState<String?>, destinationAction: MutableState<String?>,
    selection: MutableState<JsonElement?>, localAction: MutableState<JsonElement?>, offset: MutableIntState, revision: MutableIntState,
    context: Context, changed: () -> Unit,
) {
    busy.value = true; error.value = null
    scope.launch {
        try {
            localAction.value = offMain { vm.service.requestJson("POST", "/api/storage/inventory/${jobId.value}/actions", jb("planId" to str(chosen, "id"), "shared" to shared)) }
            planJson.value = null; destinationAction.value = null; selection.value = null; offset.intValue = 0; revision.intValue++
            notice.value = fc(context, if (str(chosen, "action") == "trash") "storage_trash_done" else "storage_file_action_complete")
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
        try { offMain { storageStopRequest(vm, scan, jobId) }; revision.intValue++ }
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

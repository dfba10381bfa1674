/*
 * Wraps the storage workspace screen so that it fills the available space on the canvas colour and
 * sees no bottom chrome inset. Every argument reaches StorageWorkspaceScreen unchanged, so this
 * layer adds no state or logic of its own. The caller owns all the MutableState and
 * MutableIntState holders, and the screen reads and writes them directly. Changes the screen
 * makes, such as setting busy or error or updating the selection, therefore show up in the
 * caller's state without any callback passing through here.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * The signature mirrors StorageWorkspaceScreen parameter for parameter. Adding, removing or
 * renaming a parameter means editing both the signature and the call below, or the build fails on
 * a missing or unknown named argument.
 */
@Composable internal fun StorageWorkspaceContent(
  documentJson: MutableState<String?>,
  viewing: JsonElement,
  viewingJson: MutableState<String?>,
  details: JsonElement,
  detailsJson: MutableState<String?>,
  trash: MutableState<Boolean>,
  changed: () -> Unit,
  close: () -> Unit,
  vm: AppViewModel,
  editingFilters: MutableState<Boolean>,
  filters: MutableState<StorageFilters>,
  keyboard: SoftwareKeyboardController?,
  folderRule: MutableState<String?>,
  scope: CoroutineScope,
  jobId: MutableState<String>,
  comparePhoneBackups: Boolean,
  mode: MutableState<String>,
  duplicateFiles: Boolean,
  context: Context,
  planJson: MutableState<String?>,
  plan: JsonElement,
  revision: MutableIntState,
  focus: FocusManager,
  notice: MutableState<String?>,
  actionItems: MutableState<List<String>>,
  busy: MutableState<Boolean>,
  error: MutableState<String?>,
  destinationSpace: MutableState<String>,
  destinationAction: MutableState<String?>,
  canManage: Boolean,
  scanActive: Boolean,
  listState: LazyListState,
  openDeviceCategory: () -> Unit,
  data: Remote,
  backupKeeper: MutableState<String>,
  filesMode: Boolean,
  searchVisible: MutableState<Boolean>,
  action: JsonElement,
  dismissedAction: MutableState<String?>,
  actionActive: Boolean,
  filesTitle: String,
  offset: MutableIntState,
  all: MutableState<List<JsonElement>>,
  selection: MutableState<JsonElement?>,
  localAction: MutableState<JsonElement?>,
  info: MutableState<JsonElement?>,
  ruleMenu: MutableState<Boolean>,
) {
  // Content inside this block reads 0.dp for the bottom chrome inset, whatever an outer provider
  // supplies. The outer value applies again once composition leaves this block.
  CompositionLocalProvider(LocalBottomChromeInset provides 0.dp) {
    // Fills the space the parent gives and paints p.canvas behind the screen, so nothing
    // underneath shows through gaps in the workspace layout.
    Surface(
      Modifier.fillMaxSize(),
      color = p.canvas,
    ) {
      // Arguments are passed by name, so their order does not matter. Each one keeps its caller's
      // identity, so the screen's writes land in the caller's state objects.
      StorageWorkspaceScreen(
        documentJson = documentJson,
        viewing = viewing,
        viewingJson = viewingJson,
        details = details,
        detailsJson = detailsJson,
        trash = trash,
        changed = changed,
        close = close,
        vm = vm,
        editingFilters = editingFilters,
        filters = filters,
        keyboard = keyboard,
        folderRule = folderRule,
        scope = scope,
        jobId = jobId,
        comparePhoneBackups = comparePhoneBackups,
        mode = mode,
        duplicateFiles = duplicateFiles,
        context = context,
        planJson = planJson,
        plan = plan,
        revision = revision,
        focus = focus,
        notice = notice,
        actionItems = actionItems,
        busy = busy,
        error = error,
        destinationSpace = destinationSpace,
        destinationAction = destinationAction,
        canManage = canManage,
        scanActive = scanActive,
        listState = listState,
        openDeviceCategory = openDeviceCategory,
        data = data,
        backupKeeper = backupKeeper,
        filesMode = filesMode,
        searchVisible = searchVisible,
        action = action,
        dismissedAction = dismissedAction,
        actionActive = actionActive,
        filesTitle = filesTitle,
        offset = offset,
        all = all,
        selection = selection,
        localAction = localAction,
        info = info,
        ruleMenu = ruleMenu,
      )
    }
  }
}

/*
 * Draws one entry of a storage listing inside a lazy list, with optional duplicate-group headers,
 * a StorageBrowserRow and a per-row keep button. The constructor receives the item list, mode
 * flags and many MutableState holders shared with the surrounding screen, and invoke is called
 * once per index. Every row callback works only by writing those holders or by calling
 * DuplicateSetAction, selectLoser, StorageDomain.selectionForCard or vm.storageImportAction. Each
 * callback is wrapped in remember so the lambda is rebuilt only when its keys change; state
 * holders are read through .value when the callback runs, so they pick up the latest job, filters
 * and mode.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement

/**
 * Holds the per-list context for rendering rows; an instance is meant to be invoked with an index
 * that is valid for items.
 */
class StorageItemContent(
    private val items: List<JsonElement>,
    private val duplicateFiles: Boolean,
    private val context: Context,
    private val vm: AppViewModel,
    private val filesMode: Boolean,
    private val comparePhoneBackups: Boolean,
    private val scope: CoroutineScope,
    private val jobId: MutableState<String>,
    private val filters: MutableState<StorageFilters>,
    private val mode: MutableState<String>,
    private val canManage: Boolean,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val viewingJson: MutableState<String?>,
    private val documentJson: MutableState<String?>,
    private val detailsJson: MutableState<String?>,
    private val planJson: MutableState<String?>,
    private val all: MutableState<List<JsonElement>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val selection: MutableState<JsonElement?>,
    private val offset: MutableIntState,
    private val revision: MutableIntState,
    private val actionItems: MutableState<List<String>>,
    private val destinationSpace: MutableState<String>,
    private val destinationAction: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so callers must size the lazy list from the same list.
        val item = items[index]
        // First row of a duplicate group, or first row overall
        val startsGroup = index == 0 || str(
                all.value[index - 1],
                "duplicateGroup",
            ) != str(item, "duplicateGroup")
        // The group header appears only in duplicate-file mode. It shows the copy count and the
        // formatted size taken from the group's first row.
        if (duplicateFiles && startsGroup) {
            // A spacer separates a group from the one above it but is skipped at index 0, so the
            // list does not begin with a gap.
            if (index > 0) {
                Spacer(Modifier.height(12.dp))
            }
            Text(
                context.getString(
                    R.string.fa_files_duplicate_group,
                    num(item, "duplicateCopies").toInt(),
                    vm.formatSize(num(item, "sizeBytes").toLong()),
                ),
                color = p.accentOn,
                style = FcType.meta,
            )
        }
        // The storage duplicates view is active only when neither files mode nor backup comparison
        // is on and the mode string is exactly "duplicates".
        if (!filesMode && !comparePhoneBackups && mode.value == "duplicates") {
            if (startsGroup) {
                Text(
                    context.getString(
                        R.string.fa_storage_duplicate_set,
                        num(item, "duplicateSet").toInt(),
                        num(item, "duplicateCopies").toInt(),
                    ),
                    color = p.accentOn,
                    style = FcType.item,
                )
                // Selects the whole set anchored at this first row. It is disabled without manage
                // rights, and the duplicates flag is read from mode.value at click time.
                TextButton(
                    onClick = remember(scope, vm, jobId, comparePhoneBackups, filters, mode,
                         duplicateFiles, context, item) { DuplicateSetAction(item, scope, busy, error, notice, duplicateFiles, context, vm, jobId, comparePhoneBackups, filters, mode, selection, offset, all, revision) },
                    modifier = Modifier.testTag("storage:select-set"),
                    enabled = canManage,
                ) { Text(stringResource(R.string.fa_storage_select_set)) }
            }
        }
        // When comparing phone backups, the row is locked while no keepSource is chosen, or when
        // this item's sourceId is the chosen keepSource. For example, with keepSource "s1", a row
        // from "s1" is locked and a row from "s2" is not.
        val groupLocked = comparePhoneBackups &&
            (str(selection.value, "keepSource").isBlank() || str(item, "sourceId") == str(selection.value, "keepSource"))
        // In duplicate-file mode a row also needs its writable flag, so read-only copies cannot be
        // managed even with canManage.
        val manageEnabled = canManage && !groupLocked && (!duplicateFiles || flag(item, "writable"))
        StorageBrowserRow(
            vm,
            item,
            manageEnabled,
            remember(scope, vm, jobId, comparePhoneBackups, filters, mode,
                 duplicateFiles, context, item) { {
                    // The card tap hands the single item to StorageDomain.selectionForCard with
                    // the same shared state that group selection uses.
                    StorageDomain.selectionForCard(
                        item = item,
                        scope = scope,
                        vm = vm,
                        jobId = jobId.value,
                        selectedBackups = comparePhoneBackups,
                        filters = filters.value,
                        duplicates = mode.value == "duplicates",
                        video = duplicateFiles,
                        context = context,
                        busy = busy,
                        error = error,
                        notice = notice,
                        selection = selection,
                        offset = offset,
                        items = all,
                        selected = revision,
                    )
                } },
            remember(focus, keyboard, item, viewingJson,
                 filesMode, documentJson, detailsJson) { {
                    val id = str(item, "id")
                    val relative = str(item, "relativePath")
                    val readable = flag(item, "readableText")
                    val media = str(item, "category").let { it == "images" || it == "video" }
                    // Only files-mode items with a non-blank id may open a viewer; anything else
                    // falls through to the details sheet.
                    if (filesMode && id.isNotBlank()) {
                        // Order matters: readable text wins over media, so an image flagged
                        // readableText opens as a document.
                        when {
                            readable -> {
                                // Focus is cleared and the keyboard hidden before a viewer opens,
                                // so a search field does not keep the keyboard up over it.
                                focus.clearFocus(force = true)
                                keyboard?.hide()
                                documentJson.value = item.toString()
                            }
                            // Media needs a relativePath as well as the images or video category;
                            // without one the item shows details instead.
                            media && relative.isNotBlank() -> {
                                focus.clearFocus(force = true)
                                keyboard?.hide()
                                viewingJson.value = item.toString()
                            }
                            else -> detailsJson.value = item.toString()
                        }
                    } else {
                        detailsJson.value = item.toString()
                    }
                } },
            remember(focus, keyboard, scope, planJson, vm, jobId,
                 item) { { action: String ->
                    val current = jobId.value
                    // With no active job the action is silently ignored, because the import call
                    // needs a job id.
                    if (current.isNotEmpty()) {
                        focus.clearFocus(force = true)
                        keyboard?.hide()
                        // The target item, a cleared destination and the chosen action are stored
                        // before the request starts, so they are already set when the plan
                        // arrives.
                        actionItems.value = listOf(str(item, "id"))
                        destinationSpace.value = ""
                        destinationAction.value = action
                        scope.launch {
                            busy.value = true
                            error.value = null
                            // runCatching turns any thrown exception into a message from
                            // storageError, so a failed request leaves planJson unchanged.
                            runCatching {
                                vm.storageImportAction(
                                    current,
                                    str(item, "id"),
                                )
                            }
                                .onSuccess { planJson.value = it.toString() }
                                .onFailure { error.value = storageError(vm, it) }
                            // busy is cleared after both success and failure because it runs after
                            // the chained handlers.
                            busy.value = false
                        }
                    }
                } },
            remember(detailsJson, item) { {
                    // This callback always shows details, whatever the mode or item kind.
                    detailsJson.value = item.toString()
                } },
            !comparePhoneBackups && !duplicateFiles,
            filesMode,
            if (duplicateFiles) {
                remember(scope, vm, jobId, comparePhoneBackups, filters, mode,
                     duplicateFiles, context, item) { DuplicateSetAction(item, scope, busy, error, notice, duplicateFiles, context, vm, jobId, comparePhoneBackups, filters, mode, selection, offset, all, revision) }
            } else {
                null
            },
        )
        if (!filesMode && !comparePhoneBackups && mode.value == "duplicates") {
            TextButton(
                onClick = remember(scope, vm, jobId, comparePhoneBackups, filters, mode,
                     duplicateFiles, context, item) { {
                        // Each row in the storage duplicates view gets a keep button that calls
                        // selectLoser with this row as the anchor.
                        selectLoser(
                            anchor = item,
                            scope = scope,
                            vm = vm,
                            jobId = jobId.value,
                            selectedBackups = comparePhoneBackups,
                            filters = filters.value,
                            duplicates = mode.value == "duplicates",
                            video = duplicateFiles,
                            context = context,
                            busy = busy,
                            error = error,
                            notice = notice,
                            selection = selection,
                            offset = offset,
                            items = all,
                            selected = revision,
                        )
                    } },
                modifier = Modifier.testTag("storage:keep:${str(item, "name")}"),
                enabled = canManage,
            ) { Text(stringResource(R.string.fa_storage_keep)) }
        }
        // The divider follows every row, including the last one in a group.
        HorizontalDivider(color = p.hairlineStrong)
    }
}

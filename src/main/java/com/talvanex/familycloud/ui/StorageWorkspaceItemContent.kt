/*
 * Renders one lazy-list item for duplicate files. It shows a summary of matching files and their
 * total size, a button that selects copies while keeping the oldest, and a rules menu. Both
 * selection actions pass the caller's state holders unchanged to select and differ only in the
 * keep argument. Busy, error, notice, selection, paging and revision updates therefore happen
 * inside select. The menu's open flag lives in the caller-owned ruleMenu state.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

/**
 * Reads the count, bytes and verifiedSets fields from info on each recomposition. jobId, filters,
 * mode, offset, all and revision are not read here; they are only forwarded to select.
 */
@Composable
internal fun LazyItemScope.StorageWorkspaceItemContent(
    scanActive: Boolean,
    data: Remote,
    context: Context,
    vm: AppViewModel,
    info: MutableState<JsonElement?>,
    canManage: Boolean,
    scope: CoroutineScope,
    jobId: MutableState<String>,
    comparePhoneBackups: Boolean,
    filters: MutableState<StorageFilters>,
    mode: MutableState<String>,
    duplicateFiles: Boolean,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    selection: MutableState<JsonElement?>,
    offset: MutableIntState,
    all: MutableState<List<JsonElement>>,
    revision: MutableIntState,
    ruleMenu: MutableState<Boolean>,
    folderRule: MutableState<String?>
) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Both conditions must hold to show the summary: no scan is
                                // running and data.loading is false.
                                if (!scanActive && !data.loading) {
                                    // The count is narrowed to Int, and bytes is narrowed to Long
                                    // before vm.formatSize turns it into display text.
                                    Text(context.getString(R.string.fa_files_duplicate_summary, info.value.num("count").toInt(), vm.formatSize(info.value.num("bytes").toLong())), Modifier.testTag("storage:matching"), style = FcType.item)
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // Enabled only when canManage is true and verifiedSets is
                                    // above zero. For example, verifiedSets 0 disables it even for
                                    // a manager.
                                    Button({ select(scope, busy, error, notice, duplicateFiles, context, vm, jobId, comparePhoneBackups, filters, mode, selection, offset, all, revision, "duplicate-rule", keep = "oldest") }, Modifier.testTag("duplicates:select-copies"), enabled = canManage && info.value.num("verifiedSets") > 0) { Text(context.getString(R.string.fa_files_select_copies)) }
                                    Box(contentAlignment = Alignment.TopStart) {
                                        // Uses the same enable condition as the select button, so
                                        // the rules menu cannot open while no verified sets exist.
                                        OutlinedButton({ ruleMenu.value = true }, Modifier.testTag("duplicates:rules"), enabled = canManage && info.value.num("verifiedSets") > 0) { Text(fc(context, "files_duplicate_rules")) }
                                        // Rule choices: keep the newest copy, or start a folder-based rule
                                        DropdownMenu(ruleMenu.value, { ruleMenu.value = false }) {
                                            // Closes the menu first, then makes the same select
                                            // call as the primary button, with keep = "newest"
                                            // instead of "oldest".
                                            DropdownMenuItem(text = { Text(fc("files_keep_newest")) }, onClick = { ruleMenu.value = false; select(scope, busy, error, notice, duplicateFiles, context, vm, jobId, comparePhoneBackups, filters, mode, selection, offset, all, revision, "duplicate-rule", keep = "newest") })
                                            // No selection runs here; the menu closes and
                                            // folderRule becomes non-null.
                                            DropdownMenuItem(text = { Text(fc("files_keep_folder")) }, onClick = { ruleMenu.value = false; folderRule.value = "" })
                                        }
                                    }
                                }
                                // This secondary-coloured note always appears, whatever the scan
                                // or loading state.
                                Text(fc("files_duplicate_original"), Modifier, style = FcType.meta, color = P.textSecondary)
            }
}

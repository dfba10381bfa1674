/*
 * Shows a picker for which storage source to keep, and a button that asks the shared select
 * routine to pick the other copies under the "keep-source" operation. The chosen source lives in
 * local saveable state. Every other input arrives as state holders passed into the class, so
 * select reads and writes the screen's busy, error, notice, selection, paging and revision state
 * directly. The button can be used only with manage rights and a positive "verifiedSets" count in
 * the current info.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Bundles the screen's state holders and settings so Content can hand them to select unchanged.
 * The holders are shared with the rest of the screen, so writes made by select show up wherever
 * those holders are read.
 */
private class StorageKeepSourceItem(
    val canManage: Boolean,
    val scope: kotlinx.coroutines.CoroutineScope,
    val model: AppViewModel,
    val jobIdState: androidx.compose.runtime.MutableState<String>,
    val comparePhoneBackups: Boolean,
    val filtersState: androidx.compose.runtime.MutableState<StorageFilters>,
    val modeState: androidx.compose.runtime.MutableState<String>,
    val duplicateFiles: Boolean,
    val context: android.content.Context,
    val infoState: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonElement?>,
    val busyState: androidx.compose.runtime.MutableState<Boolean>,
    val errorState: androidx.compose.runtime.MutableState<String?>,
    val noticeState: androidx.compose.runtime.MutableState<String?>,
    val selectionState: androidx.compose.runtime.MutableState<kotlinx.serialization.json.JsonElement?>,
    val offsetState: androidx.compose.runtime.MutableIntState,
    val allState: androidx.compose.runtime.MutableState<List<kotlinx.serialization.json.JsonElement>>,
    val revisionState: androidx.compose.runtime.MutableIntState
) {
    /**
     * This is an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Source value paired with the string key of its label.
        val keepOptions = listOf(
            "backup" to "storage_source_backup",
            "legacy" to "storage_source_legacy",
            "migrated" to "photos_migrated_sync",
            "files" to "storage_source_files"
        )
        // rememberSaveable keeps the choice across configuration changes, and it starts at
        // "backup", the first option.
        val keepSource = rememberSaveable { mutableStateOf("backup") }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Labels are resolved through fc on each composition, while the stored value is always
            // the raw source key, such as "legacy".
            StorageChoice(
                label = fc("storage_keep_source"),
                value = keepSource.value,
                options = keepOptions.map { (value, label) -> value to fc(label) },
                change = remember(keepSource) { { value -> keepSource.value = value } },
                modifier = Modifier.fillMaxWidth(),
                tag = "storage:keep-source"
            )
            // Reading infoState here subscribes this item to it, so the button's enabled state
            // updates when new info arrives.
            val wsInfo = infoState.value
            // The click lambda is remembered with keepSource, the state holder rather than its
            // value, so it reads keepSource.value at click time. For example, picking "files" and
            // then clicking sends keep = "files" without the lambda being rebuilt.
            Button(
                onClick = remember(scope, model, jobIdState, comparePhoneBackups, filtersState, modeState, duplicateFiles, context,
                    keepSource) {
                    {
                        select(
                            scope = scope,
                            vm = model,
                            busy = busyState,
                            error = errorState,
                            notice = noticeState,
                            jobId = jobIdState,
                            comparePhoneBackups = comparePhoneBackups,
                            filters = filtersState,
                            mode = modeState,
                            duplicateFiles = duplicateFiles,
                            context = context,
                            selection = selectionState,
                            offset = offsetState,
                            all = allState,
                            revision = revisionState,
                            operation = "keep-source",
                            keep = keepSource.value
                        )
                    }
                },
                enabled = canManage && num(wsInfo, "verifiedSets") > 0.0,
                modifier = Modifier.testTag("storage:select-other-copies")
            ) { Text(fc("storage_keep_source_select")) }
            // This help text stays visible whether or not the button is enabled.
            Text(fc("storage_keep_source_help"), style = FcType.meta, color = P.textSecondary)
        }
    }
}

/*
 * Renders one lazy-list row showing how many stored items match the filters and their total size,
 * taken from the "count" and "bytes" fields of the info JSON. It also shows a button that passes
 * all the shared state to select with the "matching" mode.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvanex.familycloud.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

@Composable
fun LazyItemScope.VideoStorageMatchingItem(
    context: Context,
    vm: AppViewModel,
    canManage: Boolean,
    scope: CoroutineScope,
    jobIdDelegate: MutableState<String>,
    comparePhoneBackups: Boolean,
    filtersDelegate: MutableState<StorageFilters>,
    modeDelegate: MutableState<String>,
    duplicateFiles: Boolean,
    infoDelegate: MutableState<JsonElement?>,
    busyDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String?>,
    noticeDelegate: MutableState<String?>,
    selectionDelegate: MutableState<JsonElement?>,
    offsetDelegate: MutableIntState,
    allDelegate: MutableState<List<JsonElement>>,
    revisionDelegate: MutableIntState,
) {
        // The count is converted to an Int and the bytes to a Long before formatting. The click
        // lambda is remembered against the listed keys, so it is rebuilt only when one of those
        // keys changes.
        Text(context.getString(R.string.fa_storage_matching, num(infoDelegate.value, "count").toInt(), vm.formatSize(num(infoDelegate.value, "bytes").toLong())), Modifier.testTag("storage:matching"), style = FcType.item); TextButton(remember(scope, vm, jobIdDelegate, comparePhoneBackups, filtersDelegate, modeDelegate, duplicateFiles, context) { {
        // The button is disabled unless the user can manage storage and the count is above zero,
        // so an empty match cannot reach select.
        select(scope, busyDelegate, errorDelegate, noticeDelegate, duplicateFiles, context, vm, jobIdDelegate, comparePhoneBackups, filtersDelegate, modeDelegate, selectionDelegate, offsetDelegate, allDelegate, revisionDelegate, "matching")
    } }, enabled = canManage && num(infoDelegate.value, "count") > 0, modifier = Modifier.testTag("storage:select-matching")) { Text("Select filtered results") } }

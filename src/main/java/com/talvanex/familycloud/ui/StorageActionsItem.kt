/*
 * Renders a wrapping row of storage controls inside a lazy list item: refresh, a toggle between
 * browsing and duplicate listing, and a recently deleted entry. The class holds the screen's
 * shared Compose state and passes all of it to storageWorkspaceStart, which gets the mode to load
 * as its last argument. Refresh and the toggle are enabled only when canManage is true, while the
 * trash button is always enabled.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class StorageActionsItem(
    private val mode: androidx.compose.runtime.MutableState<String>,
    private val scope: CoroutineScope,
    private val comparePhoneBackups: Boolean,
    private val filesMode: Boolean,
    private val vm: AppViewModel,
    private val jobId: androidx.compose.runtime.MutableState<String>,
    private val backupKeeper: androidx.compose.runtime.MutableState<String>,
    private val listState: androidx.compose.foundation.lazy.LazyListState,
    private val canManage: Boolean,
    private val trash: androidx.compose.runtime.MutableState<Boolean>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val offset: androidx.compose.runtime.MutableIntState,
    private val all: androidx.compose.runtime.MutableState<List<JsonElement>>,
    private val selection: androidx.compose.runtime.MutableState<JsonElement?>,
    private val localAction: androidx.compose.runtime.MutableState<JsonElement?>,
    private val info: androidx.compose.runtime.MutableState<JsonElement?>,
    private val revision: androidx.compose.runtime.MutableIntState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Buttons are spaced 8 dp apart and wrap onto a new line when the width runs out.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedButton({
                    // Always reloads in "browse" mode, so pressing refresh from the duplicates
                    // view returns to browsing.
                    storageWorkspaceStart(scope, mode, busy, error, offset, all, selection, localAction, comparePhoneBackups, listState, filesMode, vm, jobId, info, backupKeeper, revision, "browse")
                }, content = { Text(fc("primary_refresh")) }, modifier = Modifier.testTag("storage:refresh"), enabled = canManage)
            OutlinedButton({
                    // From "duplicates" this goes to "browse", and from any other mode value it
                    // goes to "duplicates"; the label below follows the same test.
                    val next = if (mode.value == "duplicates") "browse" else "duplicates"
                    storageWorkspaceStart(scope, mode, busy, error, offset, all, selection, localAction, comparePhoneBackups, listState, filesMode, vm, jobId, info, backupKeeper, revision, next)
                }, content = { Text(fc(if (mode.value == "duplicates") "storage_browse_all" else "storage_duplicates")) }, modifier = Modifier.testTag("storage:duplicates"), enabled = canManage)
            // Only sets the trash flag and does not call storageWorkspaceStart.
            TextButton({ trash.value = true }, content = { Text(fc("library_recently_deleted")) }, modifier = Modifier.testTag("storage:trash"))
        }
    }
}

package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement

/**
 * Storage workspace list item that lets the user pick which source folder keeps its copy
 * ("backup" or "migrated") and then select the other copies for cleanup.
 */
@Composable
internal fun LazyItemScope.StorageKeeperItem(
    backupKeeperState: MutableState<String>,
    canManage: Boolean,
    scanActive: Boolean,
    busy: Boolean,
    info: JsonElement?,
    selection: JsonElement?,
    select: (action: String, keep: String) -> Unit,
    start: () -> Unit,
) {
    // Reads and writes go through the caller's state, so the chosen keeper survives recomposition
    // and the caller sees it; a blank value means no keeper has been chosen yet.
    var backupKeeper by backupKeeperState
    val context = LocalContext.current
    // Each pair holds the key passed to select and compared with keepSource, plus the label shown
    // to the user.
    val sources = listOf("backup" to fc("storage_source_backup"), "migrated" to fc("storage_source_legacy"))
    // The placeholder is only displayed while no keeper is set; it is never stored in
    // backupKeeper.
    val placeholder = fc("storage_choose_keeper")
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Lists every source folder as a path such as my-cloud label / backup label, whatever is
        // currently chosen.
        sources.forEach { (_, label) ->
            Text(fc("files_my_cloud") + " / " + label, style = FcType.body)
        }
        // The change callback writes whatever value the choice reports straight into the shared
        // keeper state.
        StorageChoice(
            fc("storage_keep_source"),
            backupKeeper.ifBlank { placeholder },
            sources,
            { backupKeeper = it },
            Modifier.fillMaxWidth(),
            "storage:keep-source",
        )
        // Only possible once a keeper is chosen and the scan found verified duplicate sets.
        Button(
            onClick = { select("keep-source", backupKeeper) },
            modifier = Modifier.testTag("storage:select-other-copies"),
            enabled = canManage && backupKeeper.isNotBlank() && info.num("verifiedSets") > 0.0,
        ) {
            Text(fc("storage_select_other_copies"))
        }
        // Matches against the selection result rather than the local choice, so the note describes
        // what was actually selected; an unmatched keepSource shows no note.
        val kept = sources.firstOrNull { it.first == selection.str("keepSource") }
        if (kept != null) {
            Text(
                context.getString(R.string.fa_storage_keeping_folder, kept.second),
                color = P.textSecondary,
                style = FcType.meta,
            )
        }
        // Refresh is hidden while a scan runs or another operation is busy, so start is not
        // triggered again mid-operation.
        if (!scanActive && !busy) {
            TextButton(
                onClick = { start() },
                modifier = Modifier.testTag("storage:refresh"),
                enabled = canManage,
            ) {
                Text(fc("storage_refresh"))
            }
        }
    }
}

/*
 * Renders the action bar shown while storage items are selected, reading the current selection
 * JSON for its count, byte total, protected count and keep source. The class is built from the
 * screen's shared mutable states and hands them to the select and requestAction helpers, so those
 * helpers, not this bar, change selection, busy, error, plan and destination state. Clear goes
 * through select with "clear"; copy, move and delete go through requestAction with "copy", "move"
 * or "trash". Every button is disabled unless canManage is true.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement

/**
 * Holds no state of its own: each MutableState and MutableIntState belongs to the calling screen,
 * and writes made through them by the helpers show up wherever else the screen reads them.
 */
internal class SelectionActions(
    private val context: Context,
    private val model: AppViewModel,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val jobId: MutableState<String>,
    private val comparePhoneBackups: Boolean,
    private val filters: MutableState<StorageFilters>,
    private val mode: MutableState<String>,
    private val duplicateFiles: Boolean,
    private val canManage: Boolean,
    private val selection: MutableState<JsonElement?>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val offset: MutableIntState,
    private val all: MutableState<List<JsonElement>>,
    private val revision: MutableIntState,
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val planJson: MutableState<String?>,
    private val actionItems: MutableState<List<String>>,
    private val destinationSpace: MutableState<String>,
    private val destinationAction: MutableState<String?>,
    private val backupKeeper: MutableState<String>,
) {
        /**
         * Reads selection.value and backupKeeper.value during composition, so the summary and the
         * enabled flags follow changes to those states on recomposition.
         */
        @Composable
        operator fun invoke() {
            Column(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count and byte total come from the selection's "count" and "bytes"
                    // fields, read as doubles and narrowed to Int and Long before formatting. The
                    // weight lets the summary take the row's free width, keeping the clear button
                    // at the end.
                    Text(
                        context.getString(
                            R.string.fa_storage_selection_summary,
                            num(selection.value, "count").toInt(),
                            model.formatSize(num(selection.value, "bytes").toLong()),
                        ),
                        modifier = Modifier.weight(1f).testTag("storage:selection-count"),
                        style = FcType.item,
                    )
                    // Clearing passes the filter, mode, offset, list and revision states along
                    // with the selection, so the helper has what it needs to reset the selection
                    // state.
                    TextButton(
                        onClick = {
                            select(scope, busy, error, notice, duplicateFiles, context, model, jobId, comparePhoneBackups, filters, mode, selection, offset, all, revision, "clear")
                        },
                        modifier = Modifier.testTag("storage:clear-selection"),
                        enabled = canManage,
                    ) { clearSelectionLabel() }
                }
                // The warning shows for any positive protectedCount; copy stays available, but
                // move and delete below are disabled.
                if (num(selection.value, "protectedCount") > 0.0) {
                    Text(fc("storage_actions_protected"), style = FcType.meta)
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Phone-backup and duplicate reviews offer no copies or moves.
                    if (!comparePhoneBackups && !duplicateFiles) {
                        // Copy ignores protectedCount, so with protectedCount 2 and canManage true
                        // it stays enabled while move and delete do not.
                        TextButton(
                            onClick = { requestAction(focus, keyboard, actionItems, scope, busy, error, model, jobId, planJson, destinationSpace, destinationAction, "copy") },
                            modifier = Modifier.testTag("storage:batch-copy"),
                            enabled = canManage,
                        ) { batchCopyLabel() }
                        // Move needs protectedCount exactly 0.0, so one protected item in the
                        // selection is enough to disable it.
                        TextButton(
                            onClick = { requestAction(focus, keyboard, actionItems, scope, busy, error, model, jobId, planJson, destinationSpace, destinationAction, "move") },
                            modifier = Modifier.testTag("storage:batch-move"),
                            enabled = canManage && num(selection.value, "protectedCount") == 0.0,
                        ) { batchMoveLabel() }
                    }
                    // When comparing phone backups, deletion needs the chosen keeper to match the selection's keep source.
                    TextButton(
                        onClick = { requestAction(focus, keyboard, actionItems, scope, busy, error, model, jobId, planJson, destinationSpace, destinationAction, "trash") },
                        modifier = Modifier.testTag("storage:batch-delete"),
                        enabled = canManage && num(selection.value, "protectedCount") == 0.0 &&
                            (!comparePhoneBackups || backupKeeper.value == str(selection.value, "keepSource")),
                    ) { batchDeleteLabel() }
                }
            }
        }
}

// The bar's labels.
@Composable internal fun clearSelectionLabel() = Text(fc("storage_clear_selection"))
/**
 * These three labels supply the text of the copy, move and delete buttons; the clear button's
 * label comes from clearSelectionLabel above.
 */
@Composable internal fun batchCopyLabel() = Text(fc("storage_review_copy"))
@Composable internal fun batchMoveLabel() = Text(fc("storage_review_move"))
@Composable internal fun batchDeleteLabel() = Text(fc("storage_review_delete"))

/*
 * Composes the summary header of a storage action plan inside a lazy list: the plan's item count
 * and formatted byte size, an optional kept-folder line, then effect text chosen by action.
 * Non-trash actions also show the destination space and the plan's toPath, family adds a copy or
 * move note, and a non-null error is shown last in the danger colour.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonElement

internal class StorageActionSummary(
    private val context: Context,
    private val plan: JsonElement,
    private val vm: AppViewModel,
    private val keepFolder: String,
    private val action: String,
    private val family: Boolean,
    private val error: String?,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            context.getString(
                R.string.fa_storage_selection_summary,
                num(plan, "count").toInt(),
                vm.formatSize(num(plan, "bytes").toLong()),
            ),
            style = FcType.title,
        )
        if (keepFolder.isNotBlank()) {
            Text(
                context.getString(R.string.fa_storage_keeping_folder, keepFolder),
                style = FcType.item,
            )
        }
        // Any action string other than copy or move takes the trash explanation.
        Text(fc(if (action == "copy") "storage_copy_effect" else if (action == "move") "storage_move_effect" else "storage_trash_explain"), style = FcType.body)
        if (action != "trash") {
            Text(fc("storage_destination") + ": " + fc(if (family) "family" else "files") + " / " + str(plan, "toPath"), style = FcType.item)
        }
        if (family) Text(fc(if (action == "move") "storage_family_move" else "storage_family_copy"), style = FcType.body)
        if (error != null) Text(error, color = p.danger)
    }
}

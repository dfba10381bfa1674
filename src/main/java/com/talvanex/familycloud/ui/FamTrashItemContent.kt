/*
 * Renders one trash entry as a list row, showing its name, a line with its space and formatted
 * size, and two actions. Restore sets the shared busy flag and runs restoreTrashItem off the main
 * thread in the given scope. On success it bumps revision and posts a notice. Delete forever only
 * stores the item in purge, so confirming and removing it falls to whatever observes that state.
 * Because busy is shared, it disables both buttons.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

// Row content for one trashed entry: restore it, or ask to purge it for good.
internal class FamTrashItemContent(
    private val items: List<JsonElement>,
    private val vm: AppViewModel,
    private val scope: CoroutineScope,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val revision: MutableIntState,
    private val purge: MutableState<JsonElement?>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        Panel {
            Text(text = str(item, "name"), style = FcType.item)
            // Any space value other than "family", including a missing one, is labelled as files.
            Text(
                text = fc(if (str(item, "space") != "family") "files" else "family") +
                    " · " + vm.formatSize(num(item, "size").toLong()),
                style = FcType.meta,
            )
            Button(
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            offMain { restoreTrashItem(vm, item) }
                            // Revision is bumped only after a successful restore, so observers
                            // reload just when the entry has actually left the trash.
                            revision.intValue += 1
                            notice(fc(context, "restored"))
                        } catch (error: Exception) {
                            // A failure shows its message, or an empty notice if it has none.
                            notice(error.message.orEmpty())
                        } finally {
                            // Busy is cleared on both success and failure, so the buttons always
                            // re-enable.
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
            ) { Text(fc("restore")) }
            // The test tag includes the item's name, so each row's purge button can be told apart.
            TextButton(
                onClick = { purge.value = item },
                modifier = Modifier.testTag("trash:purge:${str(item, "name")}"),
                enabled = !busy.value,
            ) { Text(fc("delete_forever")) }
        }
    }
}

/*
 * Draws one person with a portrait, a name, a visibility status and a switch that shows or hides
 * them. Toggling the switch launches a coroutine that marks this id as saving, awaits the view
 * model call, then patches the matching entry in the people list and calls changed. Rows given the
 * same saving state are all disabled while any save is in flight. An error is shown only under the
 * row whose id it carries.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

internal class PersonRow(
    private val vm: AppViewModel,
    private val person: JsonElement,
    private val faceSize: Float,
    private val id: String,
    private val showPerson: String,
    private val name: String,
    private val scope: CoroutineScope,
    private val changed: () -> Unit,
    private val context: Context,
    private val rowError: MutableState<Pair<String, String>?>,
    private val saving: MutableState<String?>,
    private val people: MutableState<List<JsonElement>>,
) {
    @Composable
    operator fun invoke() {
        // Show person = !hidden.
        val shown = !flag(person, "hidden")
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonPortrait(vm, person, Modifier.size(faceSize.dp))
            Column(Modifier.weight(1f)) {
                Text(name, style = FcType.item)
                // Reads the hidden flag again rather than using shown. A hidden person gets the
                // hidden label, and anyone else gets showPerson.
                Text(
                    if (flag(person, "hidden")) fc("photos_people_hidden") else showPerson,
                    style = FcType.meta,
                    color = p.textSecondary,
                )
                // rowError holds an id and message pair, for example ("a", "timeout"), which shows
                // under row a and nowhere else.
                val rowErr = rowError.value?.takeIf { it.first == id }
                if (rowErr != null) Text(rowErr.second, style = FcType.meta, color = p.danger)
            }
            // Disabled while saving is non-null, so a second save cannot start until finally
            // clears it.
            Switch(
                checked = shown, enabled = saving.value == null, onCheckedChange = { s ->
                    scope.launch {
                        // Clears any earlier error so a stale message disappears when a new
                        // attempt starts.
                        saving.value = id; rowError.value = null
                        // The switch reports the new shown value, so turning it on gives hidden =
                        // false.
                        val hidden = !s
                        try {
                            // Awaited before any local change, so the list is patched only if this
                            // call returns without throwing.
                            offMain { vm.setPersonHidden(id, hidden, context) }
                            // Builds a new list in which each entry whose id field equals this id
                            // gets the new hidden value, and other entries are kept. Assigning a
                            // new list is what lets observers of people see the change.
                            people.value = people.value.map { pp ->
                                if (pp.objField("id") == id) pp.withField(
                                    "hidden", jsonBool(hidden)
                                ) else pp
                            }
                            changed()
                        } catch (e: Exception) {
                            // On failure the list is left untouched. The message falls back to
                            // toString when the exception has none.
                            rowError.value = id to
                                    (e.message ?: e.toString())
                        } finally {
                            // Runs after success and failure alike, re-enabling the switch.
                            saving.value = null
                        }
                    }
                },
                modifier = Modifier
                    .testTag("photos:show-person:$id")
                    .semantics { contentDescription = personSemantics(showPerson, name) },
            )
        }
    }
}

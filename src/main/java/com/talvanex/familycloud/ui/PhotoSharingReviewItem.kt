/*
 * Renders one entry of a lazy list for choosing who receives shared photos: the entry's id comes
 * from items[i] and drives two caller-owned sets held in MutableState. Tapping the row or its
 * checkbox adds or removes the id in recipients through recipientCheckboxChanged, which also hides
 * the keyboard. Only selected recipients see an indented switch, and that switch toggles the same
 * id in editors. Each change assigns a new set, so Compose recomposes every entry that reads it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonElement

/**
 * Holds the entry list and the shared state so that each lazy item only needs its index.
 */
class PhotoSharingReviewItem(
    private val items: List<JsonElement>,
    private val keyboard: SoftwareKeyboardController,
    private val recipients: MutableState<Set<Long>>,
    private val editors: MutableState<Set<Long>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or the lookup throws.
        val child = items[i]
        // The numeric id is the key in both the recipients set and the editors set, and it also
        // appears in the test tags.
        val id = num(child, "id").toLong()
        Column {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = recipientClick(keyboard, id, recipients)).testTag("photos:recipient:$id"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checked flag is read from the set on every recomposition, so the box follows
                // changes made by tapping the row as well.
                Checkbox(checked = recipients.value.contains(id), onCheckedChange = recipientCheckboxChanged(keyboard, id, recipients))
                Text(str(child, "name"), style = FcType.body)
            }
            // Editing permission is only offered to selected recipients
            if (recipients.value.contains(id)) {
                Row(Modifier.fillMaxWidth().padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the label take up the spare width, which pushes the switch
                    // to the row's end.
                    Text(fc("photos_allow_editing"), Modifier.weight(1f))
                    Switch(
                        checked = editors.value.contains(id),
                        onCheckedChange = editorChanged(id, editors),
                        modifier = Modifier.testTag("photos:editing:$id"),
                    )
                }
            }
        }
    }
}

// A recipient's row and box add or drop them (and close the keyboard the album name had open);
// the switch lets a recipient edit.
internal fun recipientClick(keyboard: SoftwareKeyboardController, id: Long, recipients: MutableState<Set<Long>>): () -> Unit =
    { recipientCheckboxChanged(keyboard, id, recipients)(id !in recipients.value) }

/**
 * Builds a new set rather than changing the old one; for example, recipients {3} with id 5 checked
 * becomes {3, 5}, and unchecked it goes back to {3}.
 */
internal fun recipientCheckboxChanged(keyboard: SoftwareKeyboardController, id: Long, recipients: MutableState<Set<Long>>): (Boolean) -> Unit = { checked ->
    keyboard.hide()
    recipients.value = if (checked) recipients.value + id else recipients.value - id
}

/**
 * Works like the recipient handler but leaves the keyboard alone.
 */
internal fun editorChanged(id: Long, editors: MutableState<Set<Long>>): (Boolean) -> Unit =
    { editors.value = if (it) editors.value + id else editors.value - id }

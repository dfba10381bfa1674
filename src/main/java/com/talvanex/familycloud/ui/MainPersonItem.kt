/*
 * Renders one tappable row of a lazy list, plus its label. The row takes the person at the given
 * index from the JSON list and passes it, with the id and the shared saving and error state, to
 * SetMainPhotoAction as the click handler. The button stays disabled while the saving flag is
 * true.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

// One row of the main-person picker: a full-width button that sets the main photo for that person.
private class MainPersonItem(
    private val items: List<JsonElement>,
    private val scope: CoroutineScope,
    private val vm: AppViewModel,
    private val id: String,
    private val dismiss: () -> Unit,
    private val notice: (String) -> Unit,
    private val context: Context,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    /**
     * As an extension on LazyItemScope, this can only be called from inside a lazy list's item
     * content.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so callers must stay within the
        // list's size.
        val person = items[index]
        // The test tag includes the person's id. For example, id "p7" gives
        // "photo:main-person:p7".
        Button(
            onClick = SetMainPhotoAction(scope, saving, error, vm, dismiss, notice, context, person, id),
            modifier = Modifier.fillMaxWidth().testTag("photo:main-person:${str(person, "id")}"),
            enabled = !saving.value,
        ) { MainPersonLabel(person) }
    }
}

/** The picker row's label: the person's name, or "Unnamed". */
@Composable
private fun MainPersonLabel(person: JsonElement) = Text(str(person, "name").ifBlank { fc("photos_unnamed") })

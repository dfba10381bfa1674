/*
 * Draws one person cell: a 76dp portrait above a name button, inside an 88dp column. Taps and
 * long-presses only write to the shared state objects: the person state gets the person's id and
 * the rename state gets the whole JSON element, leaving the reaction to whoever reads those
 * states.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

internal class PersonItemContent(
    private val items: List<JsonElement>,
    private val vm: AppViewModel,
    private val personDelegate: MutableState<String>,
    private val renameDelegate: MutableState<JsonElement?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // There is no bounds check, so i must be below the size of the list passed in, as
        // PeopleRow's item count ensures.
        val p = items[i]
        Column(Modifier.width(88.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            val onRename = remember(p) { { renameDelegate.value = p } }
            // Keying on p rebuilds the lambda when the cell is reused for another person, so it
            // never writes a stale id.
            val onPerson = remember(personDelegate, p) { { personDelegate.value = str(p, "id") } }
            val name = str(p, "name")
            // isBlank also covers whitespace-only names, so a name of "  " takes the fallback
            // label.
            val label = if (name.isBlank()) fc("photos_unnamed") else name
            // Tap opens the person view; long-press opens the rename sheet.
            PersonPortrait(vm, p, Modifier.size(76.dp).testTag("photos:person:${str(p, "id")}").combinedClickable(onClick = onPerson, onLongClick = onRename), label)
            val onRenameName = remember(p) { { renameDelegate.value = p } }
            // Tapping the name opens the rename sheet as well, the same as a long-press on the
            // portrait.
            TextButton(onClick = onRenameName, modifier = Modifier.testTag("photos:person-name:${str(p, "id")}")) {
                PersonNameLabel(p)
            }
        }
    }
}

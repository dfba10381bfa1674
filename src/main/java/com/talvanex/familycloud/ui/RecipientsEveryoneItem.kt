/*
 * Draws an "everyone" row whose checkbox selects every id in all as recipients or clears them, and
 * a click anywhere on the row toggles the same way.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

private class RecipientsEveryoneItem(
  private val recipientsState: MutableState<List<Long>>,
  private val all: List<Long>
) {
  @Composable fun invoke(scope: LazyItemScope) {
    // If all is chosen, the list empties, including ids outside all; otherwise it becomes exactly
    // all.
    Row(Modifier.fillMaxWidth().clickable { if (recipientsState.value.containsAll(all)) recipientsState.value = emptyList() else recipientsState.value = all }, verticalAlignment = Alignment.CenterVertically) {
      // With all empty, containsAll is true but the box stays unchecked.
      Checkbox(checked = all.isNotEmpty() && recipientsState.value.containsAll(all),
               onCheckedChange = { if (!it) recipientsState.value = emptyList() else recipientsState.value = all })
      Text(fc("photos_everyone"))
    }
  }
}

/*
 * Lazy list item content that shows one person row by index, with a tap handler built by
 * `personSelection`.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonElement

private class PersonItemContent(
  private val items: List<JsonElement>,
  private val vm: AppViewModel,
  private val selected: MutableState<Long?>,
  private val error: MutableState<String>,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val row = items[index]
    // The handler is rebuilt only when the selection holder or the row changes.
    val openPerson = remember(selected, row) {
      personSelection(row, selected, error)
    }

    PersonRow(vm, row, openPerson)
  }
}

/*
 * Shows the inventory's busy or error state in a lazy list, with an action that increments the
 * shared revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class InventoryStatusItem(
  private val inventory: Remote,
  private val revision: MutableIntState,
) {
  @Composable
  fun LazyItemScope.Content() {
    BusyOrError(inventory) { revision.intValue++ }
  }
}

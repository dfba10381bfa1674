/*
 * Lazy-list item showing, in p.danger, the fc text for a partial-result key that depends on mode.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PartialStatusText(
  private val mode: MutableState<String>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // Only the exact mode "duplicates" selects the duplicate key.
    Text(
      fc(if (mode.value == "duplicates") "storage_duplicate_partial" else "storage_partial"),
      color = p.danger,
    )
  }
}

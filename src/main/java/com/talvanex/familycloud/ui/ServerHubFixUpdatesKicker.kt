/*
 * Lazy-list item drawing a Kicker that starts with a downward arrow and fc's fix_updates text,
 * coloured HubColor.updates. Its 12dp top padding, against 4dp for the problems kicker, leaves
 * more space above it.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ServerHubFixUpdatesKicker {
  @Composable
  operator fun LazyItemScope.invoke() {
    Kicker(
      "↓ ${fc("fix_updates")}",
      color = HubColor.updates,
      modifier = Modifier.padding(start = 4.dp, top = 12.dp),
    )
  }
}

/*
 * Lazy-list item that draws a Kicker headed by a triangle mark and fc's fix_problems text. It is
 * coloured HubColor.problem and inset 4dp at the start and top.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ServerHubFixProblemsKicker {
  @Composable
  operator fun LazyItemScope.invoke() {
    Kicker(
      "▲ ${fc("fix_problems")}",
      color = HubColor.problem,
      modifier = Modifier.padding(start = 4.dp, top = 4.dp),
    )
  }
}

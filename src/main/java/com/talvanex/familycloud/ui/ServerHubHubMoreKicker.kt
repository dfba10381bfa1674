/*
 * Lazy-list item drawing a Kicker with fc's hub_more text and no colour override. It is padded 4dp
 * at the start and 8dp on top, less than the drives kicker's 12dp.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ServerHubHubMoreKicker {
  @Composable
  operator fun LazyItemScope.invoke() {
    Kicker(fc("hub_more"), modifier = Modifier.padding(start = 4.dp, top = 8.dp))
  }
}

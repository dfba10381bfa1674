/*
 * Lazy-list item drawing a Kicker with fc's hub_drives text. No color is passed, so Kicker's
 * default applies; padding is 4dp at the start and 12dp on top.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ServerHubHubDrivesKicker {
  @Composable
  operator fun LazyItemScope.invoke() {
    Kicker(fc("hub_drives"), modifier = Modifier.padding(start = 4.dp, top = 12.dp))
  }
}

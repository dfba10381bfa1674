/*
 * Shows the storage map heading, which is a display title with an optional relative-time kicker
 * above it, both read from load.value.
 */
package com.talvanex.familycloud.ui

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Map header: freshness kicker and display title.
 */
internal class StorageMapHeaderItem(private val load: Remote) : FamItem() {
  @Composable
  override fun LazyItemScope.Content() {
    Column(
      modifier = Modifier.padding(horizontal = 4.dp),
      verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
      // A measuredAt of zero or less hides the kicker entirely.
      if (num(load.value, "measuredAt") > 0) {
        // getRelativeTimeSpanString treats measuredAt as epoch milliseconds relative to now, and
        // the resulting text goes in as the "time" entry for fill.
        Kicker(
          fc("map_measured").fill("time" to
            DateUtils.getRelativeTimeSpanString(num(load.value, "measuredAt").toLong()).toString())
        )
      }
      Text(text = fc("map_title"), color = p.text, style = FcType.display)
    }
  }
}

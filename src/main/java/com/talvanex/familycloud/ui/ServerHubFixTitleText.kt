/*
 * Lazy-list item showing fc's fix_title text in the display style with p.text colour. Its 4dp
 * horizontal padding matches the 4dp start inset that the kickers in this package use.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ServerHubFixTitleText {
  @Composable
  operator fun LazyItemScope.invoke() {
    Text(
      fc("fix_title"),
      style = FcType.display,
      color = p.text,
      modifier = Modifier.padding(horizontal = 4.dp),
    )
  }
}

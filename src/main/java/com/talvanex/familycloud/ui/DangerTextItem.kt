package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shows an error message in the theme's danger colour. */
private class DangerTextItem(private val text: String) {
  /**
   * The message is fixed at construction, so new text needs a new item.
   */
  @Composable operator fun invoke(scope: LazyItemScope) {
    Text(text, color = p.danger)
  }
}

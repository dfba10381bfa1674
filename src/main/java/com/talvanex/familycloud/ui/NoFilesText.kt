/*
 * Lazy-list item showing the text fc returns for one of two keys, chosen by mode.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class NoFilesText(
  private val mode: MutableState<String>,
) {
  @Composable
  operator fun invoke(item: LazyItemScope) {
    // Any mode other than "duplicates" falls back to "storage_no_files".
    Text(fc(if (mode.value == "duplicates") "storage_no_duplicates" else "storage_no_files"))
  }
}

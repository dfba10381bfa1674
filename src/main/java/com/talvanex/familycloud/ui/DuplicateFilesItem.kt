/*
 * Renders the duplicate-files row of a lazy list: the subtitle reflects the shared duplicate
 * count, and a click sets the shared screen state to "duplicates".
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.R

internal class DuplicateFilesItem(
  private val screen: MutableState<String?>,
  private val duplicateCount: MutableState<Int?>,
  private val context: Context,
) {
  @Composable
  fun LazyItemScope.Content() {
    val duplicateFiles = fc("files_duplicate_files")
    // The count goes in twice, once to pick the plural form and once as the format argument; a
    // null count falls back to the hint.
    val subtitle = duplicateCount.value?.let { context.resources.getQuantityString(R.plurals.fa_files_matching_count, it, it) }
      ?: fc("files_duplicate_hint")
    StorageToolRow(duplicateFiles, subtitle, FcIcons.copy, "storage:duplicate-files") { screen.value = "duplicates" }
  }
}

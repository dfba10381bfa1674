/*
 * Builds the large-files row of a lazy list: the subtitle summarizes the inventory's "largest"
 * entry, and a click sets the shared screen state to "large".
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.R
import kotlinx.serialization.json.JsonNull

internal class LargestFilesItem(
  private val inventory: Remote,
  private val context: Context,
  private val vm: AppViewModel,
  private val screen: MutableState<String?>,
) {
  @Composable
  fun LazyItemScope.Content() {
    // A missing "largest" key becomes JsonNull, so it takes the same branch as an explicit null.
    val largest = obj(inventory.value)["largest"] ?: JsonNull
    // Branches run in order, so loading wins over an error; only a non-null entry with no error
    // gets the count and size text.
    val subtitle = when {
      inventory.loading -> fc("files_counting")
      inventory.error != null || largest == JsonNull -> fc("files_large_threshold")
      else -> context.getString(
        R.string.fa_files_count_size,
        num(largest, "count").toInt(),
        vm.formatSize(num(largest, "bytes").toLong()),
      )
    }
    val largeFiles = fc("files_large_files")
    StorageToolRow(largeFiles, subtitle, FcIcons.sort, "storage:large-files") { screen.value = "large" }
  }
}

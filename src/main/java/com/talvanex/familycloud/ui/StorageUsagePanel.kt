/*
 * Draws a storage summary in three parts: a title with the used and total sizes, a progress bar of
 * the used fraction, and a remaining-amount line worded for either cloud quota or phone space.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.R

internal class StorageUsagePanel(
  private val context: Context,
  private val vm: AppViewModel,
  private val used: Long,
  private val total: Long,
  private val cloud: Boolean,
) {
  @Composable
  fun ColumnScope.Content() {
    // A zero or negative total gives 0 instead of dividing; otherwise the fraction is clamped, so
    // 3 of 4 gives 0.75 and 5 of 4 gives 1.
    val ratio = if (total > 0) (used.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f) else 0f
    Text(
      context.getString(R.string.fa_files_used_of, vm.formatSize(used), vm.formatSize(total)),
      style = FcType.title,
    )
    LinearProgressIndicator(
      progress = { ratio },
      modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
    )
    Text(
      context.getString(
        if (cloud) R.string.fa_files_quota_available else R.string.fa_files_space_available,
        vm.formatSize((total - used).coerceAtLeast(0)),
      ),
      style = FcType.meta,
      color = P.textSecondary,
    )
  }
}

/*
 * Renders the TransferRow at an index as one list row: name, confirmed over total size via the
 * view model's formatter, a progress bar, and status text with retry for failures.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.talvanex.familycloud.data.TransferRow

class FamTransfersItemContent(
    private val items: List<TransferRow>,
    private val vm: AppViewModel,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    val row: TransferRow = items[index]
    Panel {
      Text(
          text = row.name,
          style = FcType.item,
      )
      val sizes = vm.formatSize(row.bytesConfirmed) + (" / " + vm.formatSize(row.size))
      Text(
          text = sizes,
          color = p.muted,
          style = FcType.meta,
      )
      // The bar is drawn only for positive sizes, so the ratio never divides by zero; for 250 of
      // 1000 bytes it reads 0.25.
      if (row.size > 0L) {
        LinearProgressIndicator(
            progress = { row.bytesConfirmed.toFloat() / row.size },
            modifier = Modifier.fillMaxWidth(),
        )
      }
      // Failed rows show the error text, or the raw state when there is none
      Text(
          text = row.errorCopy ?: row.state,
          color = if (row.state == "FAILED") p.danger else p.textSecondary,
          style = FcType.meta,
      )
      // Only the exact state string "FAILED" offers retry, which hands the view model and row to
      // RetryTransferAction.
      if (row.state == "FAILED") {
        TextButton(
            onClick = RetryTransferAction(vm, row),
        ) {
          Text(fc("retry"))
        }
      }
    }
  }

}

/*
 * Row-scoped composable that shows the text fc returns for the key cancel.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerHubCancelDialogLabel {
  @Composable
  operator fun RowScope.invoke() {
    Text(fc("cancel"))
  }
}

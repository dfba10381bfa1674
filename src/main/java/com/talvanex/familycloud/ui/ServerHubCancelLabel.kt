/*
 * Shows fc's cancel text, and can only be invoked where a RowScope receiver is in scope.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerHubCancelLabel {
  @Composable
  operator fun RowScope.invoke() {
    Text(fc("cancel"))
  }
}

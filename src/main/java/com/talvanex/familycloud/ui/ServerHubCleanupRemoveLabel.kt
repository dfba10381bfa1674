/*
 * Row-scoped label showing fc's cleanup_remove text, drawn by invoking the object inside a
 * RowScope.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerHubCleanupRemoveLabel {
  @Composable
  operator fun RowScope.invoke() {
    Text(fc("cleanup_remove"))
  }
}

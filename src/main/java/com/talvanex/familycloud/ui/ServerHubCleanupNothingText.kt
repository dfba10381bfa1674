/*
 * Column-scoped composable showing fc's cleanup_nothing text in body style, coloured with
 * p.textSecondary.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerHubCleanupNothingText {
  @Composable
  operator fun ColumnScope.invoke() {
    Text(fc("cleanup_nothing"), style = FcType.body, color = p.textSecondary)
  }
}

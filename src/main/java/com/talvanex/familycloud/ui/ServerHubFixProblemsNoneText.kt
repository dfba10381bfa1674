/*
 * Column-scoped composable showing fc's fix_problems_none text in body style, coloured with
 * p.textSecondary.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerHubFixProblemsNoneText {
  @Composable
  operator fun ColumnScope.invoke() {
    Text(fc("fix_problems_none"), style = FcType.body, color = p.textSecondary)
  }
}

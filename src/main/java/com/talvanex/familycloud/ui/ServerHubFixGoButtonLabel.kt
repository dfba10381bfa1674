/*
 * Row-scoped composable showing fc's fix_go text, drawn by invoking the object inside a row.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ServerHubFixGoButtonLabel {
  @Composable
  operator fun RowScope.invoke() {
    Text(fc("fix_go"))
  }
}

/*
 * Supplies a fixed plus sign as a button label.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * "+" label, slot content for a text button.
 */
internal object FamMediaPlusLabel {
  /**
   * The RowScope receiver lets the object be called inside a button's content lambda.
   */
  @Composable
  operator fun RowScope.invoke() {
    Text("+")
  }
}

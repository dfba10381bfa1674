/*
 * Supplies the label for the save button.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Save label, slot content for a text button.
 */
internal object FamMediaSaveLabel {
  @Composable
  operator fun RowScope.invoke() {
    // Unlike the plus label, this text comes from fc with the save key.
    Text(fc("save"))
  }
}

/*
 * Draws a text button that flips a caller-owned details flag on each click, so whatever reads that
 * MutableState recomposes.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

@Composable
internal fun LazyItemScope.controlDetailsToggleItem(details: MutableState<Boolean>) {
  // Each click negates the current value, so two clicks restore the starting state; the test tag
  // lets UI tests find the button.
  TextButton(
    onClick = { details.value = !details.value },
    modifier = Modifier.testTag("control:details"),
  ) { Text(fc("control_details")) }
}

/*
 * Draws a text button that inverts the caller's history flag on each click; unlike the details
 * toggle, it carries no test tag.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.controlHistoryToggleItem(history: MutableState<Boolean>) {
  TextButton(onClick = { history.value = !history.value }) {
    Text(fc("control_activity"))
  }
}

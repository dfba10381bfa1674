/*
 * Shows the control's message in the danger colour, falling back to the localized setup text when
 * the message is empty or only whitespace.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.controlMessageItem(control: Remote, context: Context) {
  Text(
    control.value.str("message").ifBlank { context.fc("control_setup") },
    color = p.danger,
  )
}

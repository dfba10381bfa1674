/*
 * Shows the given error text in the danger colour, followed by a localized prompt to reconnect in
 * body style.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.controlReconnectItem(e: String) {
  Text(e, color = p.danger)
  Text(fc("control_reconnect"), style = FcType.body)
}

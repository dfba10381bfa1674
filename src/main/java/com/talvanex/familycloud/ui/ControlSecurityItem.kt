/*
 * Wraps ServerSecurityStatus as a list item, passing the software and maintenance JSON elements
 * through unchanged.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

@Composable
internal fun LazyItemScope.controlSecurityItem(software: JsonElement, maintenance: JsonElement) {
  ServerSecurityStatus(software, maintenance)
}

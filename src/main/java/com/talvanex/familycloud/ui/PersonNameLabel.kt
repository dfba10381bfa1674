package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonElement

/**
 * Button label with the person's name, or a placeholder when the name is blank.
 */
@Composable
internal fun RowScope.PersonNameLabel(person: JsonElement) {
  val name = str(person, "name")
  // Empty or whitespace-only names fall back to the photos_unnamed text.
  val shown = name.ifBlank { fc("photos_unnamed") }
  Text(
    text = shown,
  )
}

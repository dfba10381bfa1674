/*
 * Shows one activity entry from a JSON element: the localized label for its target beside the
 * actor, then its message, then its updatedAt time.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.json.JsonElement

@Composable
internal fun ColumnScope.controlActivityRow(j: JsonElement) {
  Text("${fc(targetKey(j.str("target")))} · ${j.str("actor")}", style = FcType.item)
  Text(j.str("message"))
  // updatedAt is converted to Long and taken as milliseconds since the epoch, as Date expects,
  // then formatted in the default locale's date-time style.
  Text(
    DateFormat.getDateTimeInstance().format(Date(j.num("updatedAt").toLong())),
    style = FcType.meta,
  )
}

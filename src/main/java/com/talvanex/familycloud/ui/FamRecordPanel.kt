/*
 * Draws a queue record inside a column: its title, then status and import status, then a progress
 * bar when the total size is above zero. Each message follows in danger colour, then the queue
 * actions for the service's kind. The actions receive a callback that bumps the shared revision
 * counter, so anything reading that counter recomposes.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

internal class FamRecordPanel(
  private val r: JsonElement,
  private val vm: AppViewModel,
  private val service: JsonElement,
  private val revisionState: MutableIntState
) {
  @Composable
  operator fun ColumnScope.invoke() {
    Text(text = str(r, "title"), style = FcType.item)
    Text("${str(r, "status")} \u00b7 ${str(r, "importStatus")}")
    // The fraction divides by totalBytes, so it is only built when that value is above zero.
    if (num(r, "totalBytes") > 0) {
      // Remembered per record, so the same function object is reused until r changes.
      LinearProgressIndicator(progress = remember(r) { FamDownloadProgressFraction(r) }, modifier =
          Modifier.fillMaxWidth())
    }
    rows(r, "messages").forEach {
      Text(text = it.jsonPrimitive.content,
          color = p.danger)
    }
    FamQueueActions(vm, str(service, "kind"), r, remember { FamRevisionBump(revisionState) })
  }
}

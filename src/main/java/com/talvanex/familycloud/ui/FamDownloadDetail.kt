/*
 * Renders one download entry inside a column: its title, its status and import status, a progress
 * bar when a total size is known, and any messages in the danger color. Queue actions come last,
 * and their callback increments the shared revision counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

@Composable internal fun ColumnScope.FamDownloadDetail(download: JsonElement, vm: AppViewModel, kind: MutableState<String>, revision: MutableIntState) {
                                    Text(str(download, "title"), style = FcType.item)
                                    Text("${str(download, "status")} · ${str(download, "importStatus")}", style = FcType.body)
                                    // Progress is downloaded bytes over total bytes, clamped to
                                    // 0..1; for example, 300 of 1200 gives 0.25. The size check
                                    // skips the bar entirely, so a zero total never reaches the
                                    // division.
                                    if (num(download, "totalBytes") > 0) LinearProgressIndicator({ (num(download, "downloadedBytes") / num(download, "totalBytes")).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                                    rows(download, "messages").forEach { Text(it.jsonPrimitive.content, color = p.danger) }
                                    FamQueueActions(vm, kind.value, download) { revision.intValue++ }
                                }

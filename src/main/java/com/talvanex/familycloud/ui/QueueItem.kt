/*
 * Shows one queue entry from JSON: its title, status with import status, downloaded size over
 * total size and any messages. It ends with the queue actions for the service's kind, which get a
 * callback that bumps the shared refresh counter.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun ColumnScope.QueueItem(
    item: JsonElement,
    vm: AppViewModel,
    service: JsonElement,
    refresh: MutableIntState,
) {
    Text(item.str("title"), style = FcType.item)
    Text(item.str("status") + " · " + item.str("importStatus"), style = FcType.meta,
        color = P.textSecondary)
    Text(
        vm.formatSize(item.num("downloadedBytes").toLong()) + " / " +
            vm.formatSize(item.num("totalBytes").toLong()),
        style = FcType.meta, color = P.muted,
    )
    (item.obj()["messages"] as? JsonArray)?.forEach {
        Text(it.jsonPrimitive.content, style = FcType.meta, color = P.danger)
    }
    FamQueueActions(
        vm,
        service.str("kind"),
        item,
        remember { { refresh.intValue += 1 } },
    )
}

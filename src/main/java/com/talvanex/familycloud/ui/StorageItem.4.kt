/*
 * Renders one row of a storage plan's item list by index: name, a location line and formatted
 * size, followed by a divider.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonElement

private class StorageItem(private val items: List<JsonElement>, private val keepFolder: String, private val vm: AppViewModel) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(i: Int) {
        val element = items[i]
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(str(element, "name"), style = FcType.item)
            // Without a kept folder the row shows source and path; with one it shows the cloud
            // root label and the item's parent folder.
            val path = if (keepFolder.isBlank()) {
                str(element, "source") + " · " + str(element, "path")
            } else {
                // For example, path "a/b/c.txt" becomes "a/b"; a path with no slash is returned
                // whole by substringBeforeLast.
                fc("files_my_cloud") + " / " + str(element, "path").substringBeforeLast('/')
            }
            Text(path, color = p.textSecondary, style = FcType.meta)
            Text(vm.formatSize(num(element, "sizeBytes").toLong()), style = FcType.meta)
        }
        HorizontalDivider()
    }
}

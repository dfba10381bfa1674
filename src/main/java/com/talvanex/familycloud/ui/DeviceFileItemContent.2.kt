/*
 * Renders one row of a device-file list for a given index, using the photo's name, folder and
 * formatted size, and a 56 dp thumbnail. Tapping the row passes the path and entry to openFile.
 * The row's test tag includes the path, so each file can be found in UI tests.
 */
package com.talvanex.familycloud.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.DevicePhoto

internal class DeviceFileIndexContent(
    private val items: List<*>,
    private val vm: AppViewModel,
    private val openFile: (String, FileEntry) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items must hold a DevicePhoto at this index, or the cast throws ClassCastException.
        val photo = items[index] as DevicePhoto
        StorageToolRow(
            title = photo.entry.name,
            // Folder and size, leaving out blank parts.
            subtitle = listOf(photo.path.substringBeforeLast('/', ""), vm.formatSize(photo.entry.size))
                .filter { it.isNotBlank() }
                .joinToString(" \u00b7 "),
            icon = FcIcons.files,
            testTag = "device:index:${photo.path}",
            thumbnail = {
                DeviceFileThumbnail(
                    entry = photo.entry,
                    path = photo.path,
                    modifier = Modifier.size(56.dp),
                )
            },
            onClick = { openFile(photo.path, photo.entry) },
        )
    }
}

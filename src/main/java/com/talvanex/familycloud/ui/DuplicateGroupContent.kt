/*
 * Renders one PhotoMatchGroup as a header line followed by a DuplicateCopy row for each device
 * copy and then each cloud copy. Device rows can run a local action directly or mark the photo for
 * deletion, while cloud rows write the chosen photo into the openCloud or deleteCloud holders
 * shared with the caller. While running is true, every row is disabled.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.talvanex.familycloud.R
import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.DeviceStorage
import kotlinx.serialization.json.JsonElement

internal class DuplicateGroupContent(
    private val context: Context,
    private val group: PhotoMatchGroup,
    private val vm: AppViewModel,
    private val running: Boolean,
    private val notice: (String) -> Unit,
    private val deleteDevice: MutableState<DevicePhoto?>,
    private val openCloud: MutableState<JsonElement?>,
    private val deleteCloud: MutableState<JsonElement?>
) {

    @Composable
    fun invoke(column: ColumnScope): Unit = with(column) {
        // The count adds device and cloud copies, so 2 device plus 1 cloud shows 3; the size comes
        // from the group key, formatted by the view model.
        Text(
            context.getString(
                R.string.fa_photo_duplicates_group,
                group.device.size + group.cloud.size,
                vm.formatSize(group.key.size)
            ),
            style = FcType.item
        )
        for (photo in group.device) {
            // Resolved once per path; null when the local file cannot be opened.
            val source = remember(photo.path) {
                runCatching { DeviceStorage.file(context, photo.path) }.getOrNull()
            }
            DuplicateCopy(
                title = photo.entry.name,
                label = fc("photo_duplicates_device"),
                path = photo.path.substringBeforeLast('/', ""),
                source = source,
                allowLocal = group.cloud.isNotEmpty(),
                enabled = !running,
                onLocal = remember(context, column, photo, notice) {
                    DeviceDuplicateAction(
                        column = column,
                        context = context,
                        photo = photo,
                        notice = notice
                    )
                },
                onDelete = remember(photo) { deleteDeviceAction(photo, deleteDevice) },
                deleteLabel = fc("photo_duplicate_delete_device")
            )
        }

        for (photo in group.cloud) {
            DuplicateCopy(
                title = photo.str("name"),
                label = fc(
                    when {
                        photo.flag("legacySync") -> "photos_legacy_sync"
                        photo.flag("migratedSync") -> "photos_migrated_sync"
                        else -> "photo_duplicates_cloud"
                    }
                ),
                path = photo.str("path").substringBeforeLast('/', ""),
                source = mediaUrl(vm.service, photo.photoMediaPath("thumb")),
                allowLocal = false,
                enabled = !running,
                onLocal = remember(photo) { openCloudAction(photo, openCloud) },
                // Only cloud copies with a trash version can be deleted.
                onDelete = if (photo.str("trashVersion").isNotBlank()) {
                    remember(photo) { deleteCloudAction(photo, deleteCloud) }
                } else {
                    null
                },
                deleteLabel = fc("photos_trash_title")
            )
        }
    }
}

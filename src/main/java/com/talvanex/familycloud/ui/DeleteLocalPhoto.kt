/*
 * Deletes a device photo's file only if it is unchanged since listing, then rescans it.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.DeviceStorage
import java.nio.file.Files

internal suspend fun deleteLocalPhoto(context: Context, photo: DevicePhoto) {
    val file = DeviceStorage.file(context, photo.path)
    // check throws IllegalStateException before any deletion when the current version differs from
    // the listed one.
    check(DeviceStorage.entry(file)?.version == photo.entry.version) {
        context.fc("file_changed")
    }
    Files.delete(file.toPath())
    DeviceStorage.scan(context, file)
}

/*
 * Filters device files by entry size using an inclusive comparison, so a file of exactly
 * LARGE_DEVICE_FILE_BYTES is kept.
 */
package com.talvanex.familycloud.ui

import android.content.Context

import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.LARGE_DEVICE_FILE_BYTES
import com.talvanex.familycloud.files.deviceFiles

/** Device files of at least 100 MiB. */
internal suspend fun largeDeviceFiles(context: Context): List<DevicePhoto> {
    // Only the first component of the deviceFiles result is used.
    val files = deviceFiles(context).first
    return files.filter { it.entry.size >= LARGE_DEVICE_FILE_BYTES }
}

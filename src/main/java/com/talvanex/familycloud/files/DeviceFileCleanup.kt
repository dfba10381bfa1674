/*
 * Finds sets of device files with identical content: sizes are compared first, so only files that
 * share a size with another are hashed. The Boolean reports that some folder or file could not be
 * read.
 */
package com.talvanex.familycloud.files

import android.content.Context
import java.io.File
import java.io.IOException

suspend fun deviceDuplicateFiles(context: Context): Pair<List<List<DevicePhoto>>, Boolean> {
    var (photos, partial) = deviceFiles(context)
    val sizes = photos.groupBy { it.entry.size }
    val groups = sizes.values.filter { it.size > 1 }.flatMap { sizeGroup ->
        val keys = sizeGroup.mapNotNull {
            try {
                fingerprintPhoto(context, it) to it
            } catch (_: IOException) {
                // Unreadable files are skipped and the result is marked as partial.
                partial = true
                null
            }
        }.groupBy({ it.first }, { it.second })
        keys.values.filter { it.size > 1 }
    }
    // Oldest file first, ties broken by path; groups holding the largest files come first.
    return groups.map { group ->
        group.sortedWith(compareBy<DevicePhoto> { it.entry.mtime }.thenBy { it.path })
    }
        .sortedByDescending { it.first().entry.size } to partial
}

const val LARGE_DEVICE_FILE_BYTES = 100L * 1024 * 1024

fun checkedDeviceFile(context: Context, item: DevicePhoto): File {
    val file = DeviceStorage.file(context, item.path)
    // Rejects the file if its stored version no longer matches the one recorded by the scan.
    if (DeviceStorage.entry(file)?.version != item.entry.version) throw IOException("The file changed.")
    return file
}

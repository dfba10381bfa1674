/*
 * Lists device files that match a category name, by building a filter over each file's URI and
 * passing it to deviceFiles, whose pair is returned unchanged.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.core.CloudFileType
import com.talvanex.familycloud.files.DevicePhoto
import com.talvanex.familycloud.files.deviceFiles

internal suspend fun loadDeviceFiles(context: Context, category: String): Pair<List<DevicePhoto>, Boolean> {
    // Decides by extension or MIME type whether a file belongs to the chosen category.
    val include: (String) -> Boolean = include@{ uri ->
        val ext = uri.substringAfterLast('.').lowercase()
        val mime = CloudFileType.mime(uri)
        // Media categories test the MIME type prefix, the others test the extension; an unknown
        // category includes every file.
        return@include when (category) {
            "photos" -> mime.startsWith("image/")
            "videos" -> mime.startsWith("video/")
            "audio" -> mime.startsWith("audio/")
            "installations" -> ext in setOf("apk", "apks", "xapk")
            "documents" -> ext in setOf("pdf", "txt", "md", "csv", "rtf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "epub")
            else -> true
        }
    }
    return deviceFiles(context, include)
}

/*
 * Suspending helper that lists device storage for the directory held in the shared path state.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.files.DeviceStorage

internal suspend fun listDeviceFiles(context: Context, path: MutableState<String>): List<FileEntry> {
    return DeviceStorage.list(context, currentPath(path))
}

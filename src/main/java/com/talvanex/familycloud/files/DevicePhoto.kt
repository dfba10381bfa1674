/*
 * Pairs a scanned storage path with the entry listed for it.
 */
package com.talvanex.familycloud.files

import com.talvanex.familycloud.core.FileEntry

data class DevicePhoto(val path: String, val entry: FileEntry)

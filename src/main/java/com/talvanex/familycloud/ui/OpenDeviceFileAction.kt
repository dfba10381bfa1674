/*
 * Callback that opens a device photo file by its path and entry name.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.files.DevicePhoto

private class OpenDeviceFileAction(private val context: Context, private val photo: DevicePhoto, private val notice: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        // runCatching keeps any failure in openDeviceFile from escaping invoke and turns it into a
        // localized notice.
        runCatching {
            openDeviceFile(context, this.photo.path, this.photo.entry.name)
        }.onFailure {
            notice(fc(context, "file_no_app"))
        }
    }
}

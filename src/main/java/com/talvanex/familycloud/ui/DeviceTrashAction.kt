/*
 * Routes one device trash item to DeviceTrash, deleting it for good or restoring it.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.files.DeviceTrash
import com.talvanex.familycloud.files.DeviceTrashItem

internal fun deviceTrashAction(
    permanent: Boolean,
    context: Context,
    item: DeviceTrashItem,
) {
    if (permanent) {
        DeviceTrash.delete(context, item)
    } else {
        // A false flag means restore, never delete.
        DeviceTrash.restore(context, item)
    }
}

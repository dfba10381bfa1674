/*
 * Runs camera backup in one of two ways. With unsaved settings it starts a backup using the given
 * account, conditions and albums; otherwise it only retries for the account.
 */
package com.talvanex.familycloud.ui

import android.content.Context
import com.talvanex.familycloud.data.CameraBackup

suspend fun runBackUp(
    hasUnsavedChanges: Boolean,
    context: Context,
    account: Long,
    wifiOnly: Boolean,
    chargingOnly: Boolean,
    includeExisting: Boolean,
    selectedAlbums: Set<String>
) {
    if (hasUnsavedChanges) {
        CameraBackup.start(
            context,
            account,
            wifiOnly,
            chargingOnly,
            includeExisting,
            selectedAlbums
        )
    } else {
        // Only the context and account are passed here, so the Wi-Fi, charging, existing and album
        // arguments have no effect on this path.
        CameraBackup.retry(context, account)
    }
}

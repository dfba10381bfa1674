package com.talvanex.familycloud.ui

import android.app.Application
import coil3.SingletonImageLoader
import com.talvanex.familycloud.data.CameraBackup
import com.talvanex.familycloud.files.CloudFiles

/** Signs out and clears locally kept files, backups, transfers and caches. */
suspend fun AppViewModel.signOutCleanup() {
    CloudFiles.clear(getApplication<Application>())
    CameraBackup.clear(getApplication<Application>())
    cancelTransferDrain()
    // A failed logout is ignored so local data is still cleared.
    try { api.logout() } catch (e: Exception) {}
    transferDao.wipe()
    SingletonImageLoader.get(getApplication<Application>()).memoryCache?.clear()
    SingletonImageLoader.get(getApplication<Application>()).diskCache?.clear()
    // Drop the last signed-in username.
    prefs.edit().remove("lastUser").commit()
    // Clear the app cache directory.
    getApplication<Application>().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    // Switches to sign-in only after every local clear has run.
    _screen.value = Screen.Auth(null, null)
}

/**
 * After the server ended the session: the provider's files, a running backup and the transfer
 * drain stop, and the caches go. The account stays remembered and its queued uploads stay, because
 * only that account can sign in again and the drain resumes with its new session.
 */
suspend fun AppViewModel.sessionExpiredCleanup() {
    CloudFiles.clear(getApplication<Application>())
    CameraBackup.clear(getApplication<Application>())
    cancelTransferDrain()
    SingletonImageLoader.get(getApplication<Application>()).memoryCache?.clear()
    SingletonImageLoader.get(getApplication<Application>()).diskCache?.clear()
    getApplication<Application>().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
}

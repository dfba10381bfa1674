package com.talvanex.familycloud.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Starts a backup pass, then registers the next watch with a rescan.
 */
class CameraBackupWatchWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        CameraBackup.kick(applicationContext)
        // true requests the rescan. Success is always returned, so WorkManager never retries this
        // worker.
        CameraBackup.watch(applicationContext, true)
        return Result.success()
    }
}

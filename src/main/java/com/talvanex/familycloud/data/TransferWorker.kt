package com.talvanex.familycloud.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.core.TransferRunner
import com.talvanex.familycloud.core.TransferState
import com.talvanex.familycloud.files.IncomingFiles

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Drains the upload queue: takes the next runnable transfer from the DAO, runs it with
 * [TransferRunner] using streams from the app's ContentResolver, persists every state
 * change, and loops until the queue is empty. Runs as a foreground WorkManager job.
 */
class TransferWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * The whole drain runs on the IO dispatcher, off the main thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val dao = TransferDb.get(applicationContext).transfers()
        val api = buildApi(applicationContext)
        val runner = TransferRunner(api)

        // If the worker cannot be promoted to foreground, the error is swallowed and the drain
        // still runs without the notification.
        try {
            setForeground(foregroundInfo())
        } catch (e: Exception) {
        }

        while (true) {
            val row = dao.nextRunnable()
            // The stop flag is checked after each fetch, so a cancelled job never starts another
            // transfer. An empty queue ends the loop.
            if (row == null || isStopped) break
            val uri = Uri.parse(row.sourceUri)
            // Progress writes and the final write both carry the row's original sourceUri and
            // createdAt. When the dates cannot be read, metadata is an empty map.
            val result = runner.run(
                start = row.toTransfer(),
                openStream = {
                    // Re-open the stream on each run.
                    try {
                        // A null stream and a SecurityException both surface as IOException with
                        // plain wording, so the runner sees a single exception type.
                        applicationContext.contentResolver.openInputStream(uri)
                            ?: throw IOException("The file is no longer readable. It may have been moved or deleted on this phone.")
                    } catch (e: SecurityException) {
                        // Plain words, never the raw internal string.
                        throw IOException("This phone is not letting the app read the file right now. It retries on its own; if it keeps failing, pick the file again.")
                    }
                },
                onProgress = { t -> runBlocking { dao.update(TransferRow.from(t, row.sourceUri, row.createdAt)) } },
                shouldContinue = { !isStopped },
                // Pass the photo's dates read on the device along with the upload.
                metadata = DevicePhotoDates.read(applicationContext, uri, row.name)?.tus()
                    ?: emptyMap(),
            )
            if (result.state == TransferState.FAILED) {
                Log.w(
                    "FCTransfer",
                    "transfer ${row.name} failed: ${result.errorCopy}",
                )
            }
            // The final state is stored before the source is released, so a DONE or MERGE_SKIPPED
            // row exists before the file is given up.
            dao.update(TransferRow.from(result, row.sourceUri, row.createdAt))
            // The source file is finished with — release it.
            if (result.state in setOf(TransferState.DONE, TransferState.MERGE_SKIPPED))
                IncomingFiles.release(applicationContext, uri)
            if (result.state == TransferState.RUNNING) {
                // Nothing else can run right now: stand down instead of spinning.
                return@withContext Result.success()
            }
            // A failure ends this drain even if other rows are queued. With 7 attempts the job
            // retries; at 8 or more it returns success, so WorkManager stops rescheduling and the
            // row stays FAILED.
            if (result.state == TransferState.FAILED) {
                // Failures restart with backoff until the attempt limit is reached.
                return@withContext if (result.attempts < 8) Result.retry() else Result.success()
            }
        }
        Result.success()
    }

    private fun foregroundInfo(): ForegroundInfo {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "transfers"
        nm.createNotificationChannel(NotificationChannel(channelId, "Transfers", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(applicationContext, channelId)
            .setContentTitle("Family Cloud").setContentText("Uploading to your NAS")
            .setSmallIcon(android.R.drawable.stat_sys_upload).setOngoing(true).build()
        // The constructor taking a service type only exists from API 29 (Q).
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ForegroundInfo(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else ForegroundInfo(1, notification)
    }

    companion object {
        /** Enqueue a drain request. [replace] = cancel any in-flight drain and start
         *  fresh; otherwise an existing drain is kept. */
        fun kick(context: Context, replace: Boolean = false) {
            // The fixed unique name keeps at most one drain queued or running. With REPLACE, the
            // cancelled drain sees isStopped and exits its loop.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "transfer-drain",
                if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(TransferWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build(),
            )
        }

        fun buildApi(context: Context): FamilyCloudApi {
            // Television-mode devices get a 12 s limit on each JSON call; elsewhere the client's own timeouts apply.
            val qaCap = if ((context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_TYPE_MASK) ==
                android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) 12_000L else 0L
            return FamilyCloudApi(serverUrl(context) ?: DEFAULT_SERVER, EncryptedSessionStore(context), jsonTimeoutMillis = qaCap)
        }

        /** The address the server picker offers until one is saved. */
        const val DEFAULT_SERVER = "https://familycloud.example"

        /** The server's address as the server picker saved it, or null before one is chosen. */
        fun serverUrl(context: Context): String? =
            context.getSharedPreferences("fc-ui", Context.MODE_PRIVATE).getString("server", null)
    }
}

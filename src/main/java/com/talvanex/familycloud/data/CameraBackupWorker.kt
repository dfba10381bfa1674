/*
 * Backs up the phone's camera photos and videos to the server's "Camera Backup" folder as a
 * WorkManager coroutine worker. doWork runs one backup at a time through CameraBackup.gate.
 * runBackup then checks the signed-in account and access and makes sure the folder exists. It
 * queries MediaStore for images and then videos, and each new item is hashed, recorded in the
 * CameraBackupDb originals table, uploaded with TransferRunner, verified by the server and given
 * its dates. Progress, the final phase and any failure details go to the shared check preferences
 * through CameraBackup.updateCheck. canContinue is checked between steps so that a stopped worker
 * or a selection that is no longer current or allowed ends the run with retry.
 */
package com.talvanex.familycloud.data

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.os.Build
import android.provider.MediaStore
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.ApiException
import com.talvanex.familycloud.core.BackupProblem
import com.talvanex.familycloud.core.BackupStage
import com.talvanex.familycloud.core.TransferRunner
import com.talvanex.familycloud.core.TransferState
import com.talvanex.familycloud.core.backupFailure
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Uploads camera photos and videos one at a time into the "Camera Backup" folder. */
class CameraBackupWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    /**
     * Returns the same notification that runBackup later passes to setForeground.
     */
    override suspend fun getForegroundInfo() = foregroundInfo()

    /**
     * The channel and the builder must use the same "camera-backup" id. Creating a channel that
     * already exists does not add a second one, so this can run on every call.
     */
    private fun foregroundInfo(): ForegroundInfo {
        val ctx = applicationContext
        ctx.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(
                NotificationChannel("camera-backup", "famApp", NotificationManager.IMPORTANCE_LOW),
            )
        val n = Notification.Builder(ctx, "camera-backup")
            .setContentTitle("famApp")
            .setContentText(ctx.getString(R.string.fa_backup_state_uploading))
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build()
        // From API 29 the data-sync service type is declared. Both branches use notification id 2.
        return if (Build.VERSION.SDK_INT >= 29) {
            ForegroundInfo(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(2, n)
        }
    }

    /**
     * Runs on the IO dispatcher because MediaStore queries, stream reads and network calls block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val gate = CameraBackup.gate
        val requested = inputData.getBoolean("requested_backup", false)
        // A requested backup waits for a running one; any other run retries later.
        if (requested) gate.lock() else if (!gate.tryLock()) return@withContext Result.retry()
        // The gate is released in finally, so a throwing runBackup cannot leave it held.
        try { runBackup() } finally { gate.unlock() }
    }

    /**
     * Returns success when there is nothing useful to retry, failure when the server account
     * differs from the selected one, and retry for everything else, including caught exceptions.
     */
    private suspend fun runBackup(): Result {
        val ctx = applicationContext
        val prefs = CameraBackup.prefs(ctx)
        val selection = CameraBackup.selection(ctx)
        val selected = selection.account
        // Holds the current stage so the catch block can classify an error by where it happened.
        var step = BackupStage.CONNECTION
        // Counts media rows with a positive size, not albums. It decides "empty" against "ready"
        // and is stored as "discovered".
        var albumsFound = 0L
        // Set when an item is skipped but still needs work. The final phase becomes "retry" and
        // the checked-selection fields are not written.
        var retry = false

        // Updates the local step and the stored step and phase together, and clears last_error
        // because a new stage is starting.
        fun stage(value: BackupStage, phase: String) {
            step = value
            CameraBackup.updateCheck(ctx, selection) {
                putString("last_step", value.code)
                putString("phase", phase)
                remove("last_error")
            }
        }

        fun canContinue(): Boolean {
            return !isStopped &&
                CameraBackup.isCurrent(ctx, selection) &&
                CameraBackup.allowed(ctx, selected)
        }

        // A non-null waiting reason is stored as the phase. "off", "permission", "album" and
        // "account" need a user change, so they end with success instead of repeated retries.
        CameraBackup.waiting(ctx, selected)?.let {
            CameraBackup.phase(ctx, selection, it)
            return if (it == "off" || it == "permission" || it == "album" || it == "account") {
                Result.success()
            } else {
                Result.retry()
            }
        }
        if (!canContinue()) return Result.retry()
        val api = TransferWorker.buildApi(ctx)
        val dao = CameraBackupDb.get(ctx).originals()
        try {
            stage(BackupStage.CONNECTION, "checking")
            // The server account must match the selected one. A mismatch returns failure, so
            // WorkManager does not rerun this work.
            val me = api.me()
            if (me.id != selected) {
                CameraBackup.phase(ctx, selection, "account")
                return Result.failure()
            }
            // A null access list is treated as unrestricted. Only a list without "photos" turns
            // backup off.
            val access = me.access
            if (access != null && "photos" !in access) {
                CameraBackup.phase(ctx, selection, "off")
                return Result.success()
            }
            if (!canContinue()) return Result.retry()
            // The flag is removed only after dao.retry completes, so if dao.retry throws, the flag
            // survives for the next run.
            if (prefs.getBoolean("reset_attempts", false)) {
                dao.retry(selected)
                CameraBackup.updateCheck(ctx, selection) { remove("reset_attempts") }
            }
            // If foreground promotion fails, the backup continues anyway. Cancellation is still
            // rethrown so stopping works.
            try { setForeground(foregroundInfo()) } catch (error: CancellationException) { throw error } catch (_: Exception) {}
            stage(BackupStage.DESTINATION, "destination")
            // With an access list, ensureFolder is used. Otherwise the root is listed and the
            // folder is created only if no directory with that name exists.
            if (access != null) {
                api.ensureFolder("home", "", "Camera Backup")
            } else if (api.list("home", "").entries.none { it.isDir && it.name == "Camera Backup" }) {
                api.newFolder("home", "", "Camera Backup")
            }

            // The cursor is read by position below, so this order must match indices 0 to 4. Index
            // 4 exists only from API 30, and that read has the same guard.
            val columns = buildList {
                add(MediaStore.MediaColumns._ID)
                add(MediaStore.MediaColumns.DISPLAY_NAME)
                add(MediaStore.MediaColumns.SIZE)
                add(MediaStore.MediaColumns.DATE_MODIFIED)
                if (Build.VERSION.SDK_INT >= 30) add(MediaStore.MediaColumns.GENERATION_MODIFIED)
            }
            val collections = listOf(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            )
            val albums = selection.albums
            // A non-null but empty album list means nothing is selected, so the run ends without
            // scanning or updating the phase.
            if (albums?.isEmpty() == true) return Result.success()
            // API 29+ matches RELATIVE_PATH. Older versions match BUCKET_ID for chosen albums, or
            // BUCKET_DISPLAY_NAME for the default camera folder.
            val albumColumn = when {
                Build.VERSION.SDK_INT >= 29 -> MediaStore.MediaColumns.RELATIVE_PATH
                albums != null -> MediaStore.MediaColumns.BUCKET_ID
                else -> MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
            }
            // Below API 29 a leading "#" is stripped to get a bucket id. For example,
            // ["#12","#34"] gives "bucket_id IN (?,?)" with arguments "12","34". With no
            // selection, the default is a LIKE pattern or the name "Camera".
            val folders = albums?.map { if (Build.VERSION.SDK_INT >= 29) it else it.removePrefix("#") }
                ?: listOf(if (Build.VERSION.SDK_INT >= 29) "DCIM/Camera/%" else "Camera")
            val folderMatch = if (albums == null) "$albumColumn LIKE ?" else "$albumColumn IN (${folders.joinToString(",") { "?" }})"
            // The selection arguments are the folder values followed by selection.since, matching
            // the placeholder order. Pending and trashed rows are excluded where those columns
            // exist.
            val where = "$folderMatch AND ${MediaStore.MediaColumns.DATE_ADDED} >= ?" +
                (if (Build.VERSION.SDK_INT >= 29) " AND ${MediaStore.MediaColumns.IS_PENDING}=0" else "") +
                (if (Build.VERSION.SDK_INT >= 30) " AND ${MediaStore.MediaColumns.IS_TRASHED}=0" else "")

            // Images are processed before videos, and each collection is read oldest first by
            // DATE_ADDED.
            for (collection in collections) {
                if (!canContinue()) return Result.retry()
                stage(BackupStage.ALBUMS, "scanning")
                ctx.contentResolver.query(
                    collection,
                    columns.toTypedArray(),
                    where,
                    (folders + selection.since.toString()).toTypedArray(),
                    "${MediaStore.MediaColumns.DATE_ADDED} ASC",
                ).use { rows ->
                    val scan: Cursor = rows ?: throw IOException(
                        ctx.getString(R.string.fa_backup_scan_error),
                    )
                    while (scan.moveToNext()) {
                        if (!canContinue()) return Result.retry()
                        val mediaId = scan.getLong(0)
                        // A row without a display name falls back to "photo.jpg", which also makes
                        // the extension "jpg".
                        val displayName = scan.getString(1) ?: "photo.jpg"
                        val size = scan.getLong(2)
                        val modified = scan.getLong(3)
                        val generation = if (Build.VERSION.SDK_INT >= 30) scan.getLong(4) else 0L
                        // A zero or negative size usually means the file is not ready. It is
                        // skipped, not counted, and marks the run for retry.
                        if (size <= 0) {
                            retry = true
                            continue
                        }
                        albumsFound++
                        val uri = ContentUris.withAppendedId(collection, mediaId)
                        // The lookup includes generation, modified time and size, so an edited
                        // file does not match its old record and gets a new one.
                        val existing = dao.find(selected, uri.toString(), generation, modified, size)
                        if (existing?.verified == true) continue
                        // Items with 8 or more attempts are skipped in this run but still keep the
                        // phase at "retry".
                        if ((existing?.attempts ?: 0) >= 8) {
                            retry = true
                            continue
                        }
                        // Only items without a record are hashed. The whole stream is read in 64
                        // KiB chunks, with canContinue checked before each read.
                        val original = existing ?: run {
                            stage(BackupStage.PHONE_READ, "preparing")
                            val digestFactory = MessageDigest.getInstance("SHA-256")
                            ctx.contentResolver.openInputStream(uri)?.use { input ->
                                val bytes = ByteArray(64 * 1024)
                                while (true) {
                                    if (!canContinue()) return Result.retry()
                                    val read = input.read(bytes)
                                    if (read < 0) break
                                    digestFactory.update(bytes, 0, read)
                                }
                            } ?: throw IOException(ctx.getString(R.string.fa_backup_read_error))
                            // Gives 64 lowercase hex characters. The server name comes from the
                            // content hash, so identical content gets the same name.
                            val sha256 = digestFactory.digest().joinToString("") { "%02x".format(it) }
                            // For example, "IMG_1.HEIC" gives "heic", "clip" (no dot) gives "jpg",
                            // and "a.m-p4" gives "mp4". At most 10 letters or digits are kept.
                            val extension = displayName.substringAfterLast('.', "jpg").lowercase()
                                .filter { it.isLetterOrDigit() }.take(10).ifBlank { "jpg" }
                            val stored = CameraOriginal(
                                account = selected,
                                uri = uri.toString(),
                                generation = generation,
                                modified = modified,
                                name = "camera-$sha256.$extension",
                                size = size,
                                sha256 = sha256,
                            )
                            // The stored copy carries the id returned by insert, so later updates
                            // target that row.
                            stored.copy(id = dao.insert(stored))
                        }
                        stage(BackupStage.PHONE_READ, "preparing")
                        val original_dates = DevicePhotoDates.read(ctx, uri, displayName, modified)
                        stage(BackupStage.CONNECTION, "checking")
                        // The account is checked again before each upload, because the sign-in can
                        // change during a long scan.
                        if (api.me().id != selected) {
                            CameraBackup.phase(ctx, selection, "account")
                            return Result.failure()
                        }
                        stage(BackupStage.UPLOAD, "uploading")
                        // onProgress is not a suspend callback, so runBlocking persists each
                        // progress update through the dao.
                        val transfer = TransferRunner(api).run(
                            start = original.transfer(),
                            openStream = {
                                ctx.contentResolver.openInputStream(uri)
                                    ?: throw IOException(ctx.getString(R.string.onboarding_backup_retry))
                            },
                            onProgress = { runBlocking { dao.update(original.update(it)) } },
                            shouldContinue = ::canContinue,
                            metadata = original_dates?.tus() ?: emptyMap(),
                        )
                        var working = original.update(transfer)
                        dao.update(working)
                        // Any state other than DONE or MERGE_SKIPPED stops the whole run with
                        // retry, after the transfer result has been saved above.
                        if (transfer.state != TransferState.DONE && transfer.state != TransferState.MERGE_SKIPPED) {
                            CameraBackup.phase(
                                ctx,
                                selection,
                                "retry",
                                transfer.errorCopy ?: ctx.getString(R.string.fa_backup_state_retry),
                            )
                            return Result.retry()
                        }
                        if (!canContinue()) return Result.retry()
                        stage(BackupStage.VERIFICATION, "verifying")
                        val receipt = api.verifyBackup(
                            path = "Camera Backup/${working.name}",
                            size = size,
                            hash = working.sha256,
                            shouldContinue = ::canContinue,
                        )
                        // An unconfirmed receipt ends the run. The waiting phase is written only
                        // if the selection is still current.
                        if (!receipt.confirmed) {
                            if (canContinue()) CameraBackup.phase(ctx, selection, "verification_waiting")
                            return Result.retry()
                        }
                        // When there are no dates, they count as saved. A failed save leaves
                        // datesSynced false, so the reconciliation pass below tries again, while
                        // the item still becomes verified.
                        val datesSaved = original_dates == null || try {
                            original_dates.save(api, "Camera Backup/${working.name}", size)
                            true
                        } catch (_: Exception) {
                            false
                        }
                        working = working.copy(verified = true, datesSynced = datesSaved)
                        dao.update(working)
                    }
                }
            }
            if (!canContinue()) return Result.retry()
            // The step is set directly instead of through stage, so errors here are classified as
            // DATES without clearing last_error.
            step = BackupStage.DATES
            val reconciliation = dao.pendingDates(selected)
            if (reconciliation.isNotEmpty()) {
                CameraBackup.phase(ctx, selection, "dates")
                // If the candidate request fails, the set is empty. The stable sort then keeps the
                // dao order, and names the server lists come first when it succeeds.
                val presentNames = runCatching {
                    api.requestJson("GET", "/api/gallery/date-candidates")
                        .jsonObject["names"]!!.jsonArray.map { it.jsonPrimitive.content }.toSet()
                }.getOrDefault(emptySet())
                for (original in reconciliation.sortedBy {
                    if (it.name in presentNames) 0 else 1
                }.take(200)) {
                    if (!canContinue()) return Result.retry()
                    // A failure on one item is ignored and leaves it pending. When forVerified
                    // returns null, the item is still marked as synced.
                    try {
                        val dates = DevicePhotoDates.forVerified(ctx, original)
                        dates?.save(api, "Camera Backup/${original.name}", original.size)
                        dao.update(original.copy(datesSynced = true))
                    } catch (_: Exception) {
                    }
                }
            }
            // The phase becomes "retry" if any item was skipped, "empty" if nothing was found, and
            // "ready" otherwise.
            CameraBackup.updateCheck(ctx, selection) {
                putString(
                    "phase",
                    if (retry) "retry" else if (albumsFound == 0L) "empty" else "ready",
                )
                if (!retry) {
                    putBoolean("checked_selection", true)
                    putLong("last_checked", System.currentTimeMillis())
                    putLong("discovered", albumsFound)
                    remove("last_error")
                }
            }
            return Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Maps the current stage and the error to a problem kind, a reported stage and an
            // optional status.
            val failure = backupFailure(step, error)
            // Failure details are written only for the selection that is still current.
            if (CameraBackup.isCurrent(ctx, selection)) {
                // ApiException messages are shown as they are. Other errors get a fixed string
                // chosen by problem kind and, for reads and connections, by the stage.
                val message = when {
                    error is ApiException -> error.message
                    failure.problem == BackupProblem.PERMISSION -> ctx.getString(R.string.fa_backup_state_permission)
                    failure.problem == BackupProblem.PHONE_READ && step == BackupStage.ALBUMS -> ctx.getString(R.string.fa_backup_scan_error)
                    failure.problem == BackupProblem.PHONE_READ -> ctx.getString(R.string.fa_backup_read_error)
                    failure.problem == BackupProblem.CONNECTION && step == BackupStage.VERIFICATION -> ctx.getString(R.string.fa_backup_verification_error)
                    failure.problem == BackupProblem.CONNECTION -> ctx.getString(R.string.fa_backup_connection_error)
                    else -> ctx.getString(R.string.fa_backup_unexpected_error)
                }
                CameraBackup.updateCheck(ctx, selection) {
                    putString("last_failure_step", failure.stage.code)
                    putString("last_failure_kind", failure.problem.name)
                    // A missing status is stored as 0.
                    putInt("last_failure_status", failure.status ?: 0)
                    putString(
                        "phase",
                        when (failure.problem) {
                            BackupProblem.SIGN_IN -> "account"
                            BackupProblem.PERMISSION -> "permission"
                            else -> "retry"
                        },
                    )
                    // The message is truncated to 400 characters.
                    putString("last_error", message?.take(400))
                }
            }
            // Every caught error retries, even when the phase is set to "account" or "permission".
            return Result.retry()
        }
    }

}

/*
 * Copies shared content URIs into a per-batch staging directory in app storage, queues one
 * transfer row per copied file and then wakes the upload worker. enqueue re-checks the destination
 * and cancellation before each file, at each buffer read and before the database write. If
 * anything throws before the insert commits, the finally block deletes the whole batch directory.
 * release and clear later delete staged copies, one file or the entire incoming tree.
 */
package com.talvanex.familycloud.files

import android.content.Context
import android.net.Uri
import android.os.CancellationSignal
import android.provider.OpenableColumns
import androidx.room.withTransaction
import com.talvanex.familycloud.R
import com.talvanex.familycloud.core.CloudDocument
import com.talvanex.familycloud.data.TransferDb
import com.talvanex.familycloud.data.TransferRow
import com.talvanex.familycloud.data.TransferWorker
import java.io.File
import java.io.IOException
import java.text.Normalizer
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** Staging for app-received content until it has been queued as an upload. */
object IncomingFiles {
    /** Copies a bounded batch into app storage then queues durably. */
    suspend fun enqueue(
        c: Context,
        uris: List<Uri>,
        destination: CloudDocument,
        signal: CancellationSignal,
    ): Int {
        require(uris.isNotEmpty() && uris.size <= 50)
        require(uris.all { it.scheme == "content" })
        CloudFiles.check(c, destination)
        // A random directory per batch keeps concurrent batches apart, so the failure cleanup
        // removes only this batch's copies.
        val root = File(c.filesDir, "incoming/${destination.account}/${UUID.randomUUID()}").apply { mkdirs() }
        val rows = ArrayList<TransferRow>()
        var committed = false
        try {
            for (u in uris) {
                CloudFiles.check(c, destination)
                signal.throwIfCanceled()
                // A null cursor, an empty cursor or a null name all fall through to the same
                // IOException.
                val raw = c.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    ?: throw IOException(c.getString(R.string.fa_share_receive_error))
                // Normalizing first means the checks below run on the same form that is stored,
                // and they keep the name to a single safe path segment.
                val name = Normalizer.normalize(raw, Normalizer.Form.NFC)
                require(
                    name.isNotEmpty() && name != "." && name != ".." && name.length <= 255
                        && name.none { it == '/' || it == '\\' || it < ' ' || it == '\u007F' },
                )
                // The copy is stored under a random name, so the display name never becomes part
                // of a filesystem path.
                val target = File(root, UUID.randomUUID().toString())
                c.contentResolver.openInputStream(u)?.use { input ->
                    target.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            signal.throwIfCanceled()
                            CloudFiles.check(c, destination)
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Checked after each read, so copying stops once free space falls
                            // below 8 MiB (8,388,608 bytes).
                            if (c.filesDir.usableSpace < 8L * 1024L * 1024L)
                                throw IOException("There is not enough free space on this device to prepare these files.")
                            output.write(buffer, 0, read)
                        }
                    }
                } ?: throw IOException(c.getString(R.string.fa_share_receive_error))
                rows += TransferRow(space = destination.space,
                    destPath = destination.path, name = name, size = target.length(), sourceUri = Uri.fromFile(target).toString())
            }
            CloudFiles.check(c, destination)
            signal.throwIfCanceled()
            val db = TransferDb.get(c)
            CloudFiles.withAccount(c, destination) {
                // All rows go in one transaction, so either the whole batch is queued or none of
                // it is.
                runBlocking { db.withTransaction { rows.forEach { db.transfers().insert(it) } } }
            }
            committed = true
            // committed is already true here, so a failure in kick leaves in place the files that
            // the inserted rows point to.
            TransferWorker.kick(c)
            return rows.size
        } finally {
            if (!committed) root.deleteRecursively()
        }
    }

    /** Removes all app-owned incoming content. */
    fun clear(c: Context) { File(c.filesDir, "incoming").deleteRecursively() }

    /** Removes one staged source file if it lies inside the app-owned incoming directory. */
    fun release(c: Context, source: Uri) {
        if (source.scheme != "file") return
        val file = source.path?.let(::File) ?: return
        val root = File(c.filesDir, "incoming").canonicalFile
        val canonical = file.canonicalPath
        // Canonical paths resolve symlinks and "..", and the trailing separator stops a sibling
        // such as "incoming2" from passing the prefix test.
        if (canonical.startsWith(root.path + File.separator)) file.delete()
    }
}

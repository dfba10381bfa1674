package com.talvanex.familycloud.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.talvanex.familycloud.data.TransferRow
import com.talvanex.familycloud.data.TransferWorker
import java.text.Normalizer

/**
 * Queues each picked document for upload: a persistable URI grant plus a queue
 * row, then kicks `TransferWorker` and reports how many uploads were started.
 */
internal suspend fun AppViewModel.enqueueUploadsTask(uris: List<Uri>, space: String, dest: String) {
    // Counts only rows actually inserted, so the message reflects queued uploads rather than
    // picked URIs.
    var enqueued = 0
    for (uri in uris) {
        // Keep read access to the document beyond the picker's temporary grant.
        try {
            getApplication<Application>().contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (e: SecurityException) {
            // The source did not offer a persistable grant; the row is still queued.
        }
        // A URI whose name and size cannot be read is skipped and not counted.
        val (name, size) = nameAndSize(uri) ?: continue
        // Names are stored in NFC form.
        transferDao.insert(
            TransferRow(
                name = Normalizer.normalize(name, Normalizer.Form.NFC),
                space = space,
                destPath = dest,
                size = size,
                sourceUri = uri.toString(),
            )
        )
        enqueued++
    }
    // With nothing queued, such as an empty list, the worker is not kicked and no message is
    // shown.
    if (enqueued > 0) {
        TransferWorker.kick(getApplication<Application>())
        _errors.emit(
            if (enqueued == 1) "1 upload started."
            else "$enqueued uploads started.",
        )
    }
}

package com.talvanex.familycloud.core

import java.io.IOException
import java.io.InputStream
import java.text.Normalizer

/**
 * Drives one [Transfer] towards a terminal state.
 *
 * Before creating an upload it asks the server whether a file with the same
 * name and size is already at the destination; if so it skips (marks merged),
 * so a retried import never lands a duplicate. Resume always checks the server
 * offset first, never local state.
 */
class TransferRunner(private val api: FamilyCloudApi, private val tus: TusClient = TusClient(api)) {

    fun nfc(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFC)

    /**
     * Run until DONE, MERGE_SKIPPED, or FAILED, or until [shouldContinue]
     * returns false; it is checked before starting and between chunks.
     * [onProgress] receives every new checkpoint.
     */
    fun run(
        start: Transfer,
        openStream: () -> InputStream,
        onProgress: (Transfer) -> Unit = {},
        shouldContinue: () -> Boolean = { true },
        metadata: Map<String, String> = emptyMap(),
    ): Transfer {
        var t = start
        return try {
            if (!shouldContinue()) return start
            if (t.tusLocation == null) {
                // Fresh upload: an equal file already at the destination wins.
                if (alreadyThere(t)) return t.copy(state = TransferState.MERGE_SKIPPED, bytesConfirmed = t.size)
                val url = tus.create(nfc(t.name), t.space, t.destPath, t.size, metadata)
                t = t.copy(state = TransferState.RUNNING, tusLocation = url.relativeLocation)
                onProgress(t)
            }
            // Resume determination: server offset is truth.
            var offset = tus.offset(t.tusLocation!!)
            if (offset == null) {
                if (alreadyThere(t)) return t.copy(state = TransferState.DONE, bytesConfirmed = t.size)
                val url = tus.create(nfc(t.name), t.space, t.destPath, t.size, metadata)
                t = t.copy(tusLocation = url.relativeLocation, bytesConfirmed = 0)
                offset = 0L
            }
            t = t.copy(state = TransferState.RUNNING, bytesConfirmed = offset)
            onProgress(t)
            while (t.bytesConfirmed < t.size) {
                if (!shouldContinue()) return t
                t = t.copy(bytesConfirmed = tus.patch(t.tusLocation!!, t.bytesConfirmed, t.size, openStream))
                onProgress(t)
            }
            t.copy(state = TransferState.DONE)
        } catch (e: Exception) {
            val copy = when (e) {
                is ApiException -> e.message
                is IOException -> e.message
                else -> "The connection dropped. The upload will resume from where it left off."
            } ?: "The connection dropped. The upload will resume from where it left off."
            t.copy(state = TransferState.FAILED, attempts = t.attempts + 1, errorCopy = copy)
        }
    }

    /** Same NFC-normalised name + same size, and not a directory ⇒ skip. */
    fun alreadyThere(t: Transfer): Boolean {
        val listing = api.list(t.space, t.destPath)
        val target = "${nfc(t.name)}|${t.size}"
        return listing.entries.any { !it.isDir && "${nfc(it.name)}|${it.size}" == target }
    }
}

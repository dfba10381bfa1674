package com.talvanex.familycloud.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.talvanex.familycloud.core.CloudDocument

/**
 * An audio file to import; remote may be null.
 */
internal data class AudioImportFile(
    val uri: Uri,
    val name: String,
    val size: Long,
    val remote: CloudDocument?,
    val durationMs: Long = 0,
)

/** Reads the picked files' names, sizes and play times; a file picked from this app's own cloud keeps its server place. */
internal object AudioImportFiles {
    fun read(uris: List<String>, context: Context): List<AudioImportFile> = uris.map(Uri::parse).map { uri ->
        val (name, size) = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) (c.getString(0) ?: uri.lastPathSegment.orEmpty()) to (if (c.isNull(1)) 0L else c.getLong(1)) else null
        } ?: (uri.lastPathSegment.orEmpty() to 0L)
        val remote = if (uri.authority == "${context.packageName}.documents") runCatching { CloudDocument.parse(DocumentsContract.getDocumentId(uri)) }.getOrNull() else null
        // A file whose length can't be read counts as 0 ms rather than failing the whole pick.
        val duration = runCatching {
            MediaMetadataRetriever().run { try { setDataSource(context, uri); extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() } finally { release() } }
        }.getOrNull() ?: 0L
        AudioImportFile(uri, name, size, remote, duration)
    }
}

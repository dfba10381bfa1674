package com.talvanex.familycloud.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.talvanex.familycloud.core.floatingPhotoTime
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Reads a photo's dates on the phone as [PhotoDates], the capture-date hints that go with its
 * upload. Times are wall ms, like the server's takenAt: the local date and time the phone showed,
 * encoded as if UTC. A photo taken at 09:30 in Berlin (UTC+1) goes as 09:30 UTC, so it shows at
 * 09:30 wherever it is viewed.
 */
object DevicePhotoDates {
    /**
     * The dates of the file at [uri], sent under the original [name]. [modified] is MediaStore's
     * DATE_MODIFIED (seconds) when the caller has it; otherwise the provider is asked. Returns null
     * when neither date can be read.
     */
    fun read(context: Context, uri: Uri, name: String, modified: Long? = null): PhotoDates? {
        val zone = ZoneId.systemDefault()
        // EXIF DateTimeOriginal is already a wall time. MediaStore's datetaken is an instant, so it
        // is shifted to the phone's zone.
        val captured = exifCaptured(context, uri)
            ?: mediaColumn(context, uri, MediaStore.Images.ImageColumns.DATE_TAKEN)?.let { floatingPhotoTime(it, zone) }
        val changed = modified?.let { it * 1000 } ?: lastModified(context, uri)
        if (captured == null && changed == null) return null
        return PhotoDates(name, captured, changed?.let { floatingPhotoTime(it, zone) })
    }

    /**
     * The dates of a camera original already backed up, for the dates pass. Null when the item
     * is no longer on the phone, so there is nothing left to read.
     */
    fun forVerified(context: Context, original: CameraOriginal): PhotoDates? {
        val uri = Uri.parse(original.uri)
        // The stored name is the remote "camera-<hash>" one; the hint carries the phone's own name.
        val name = query(context, uri, MediaStore.MediaColumns.DISPLAY_NAME) { getString(0) } ?: return null
        return read(context, uri, name, original.modified)
    }

    // "2024:05:01 09:30:12"; "    :  :     :  :  " and other unset forms fail to parse and read as null.
    private val EXIF_TIME = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss")

    private fun exifCaptured(context: Context, uri: Uri): Long? = runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            ExifInterface(input).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
        }?.let { LocalDateTime.parse(it.trim(), EXIF_TIME).toInstant(ZoneOffset.UTC).toEpochMilli() }
    }.getOrNull()

    /** Last modified as an instant (ms), from a document's or a MediaStore item's own column. */
    private fun lastModified(context: Context, uri: Uri): Long? = when {
        DocumentsContract.isDocumentUri(context, uri) ->
            query(context, uri, DocumentsContract.Document.COLUMN_LAST_MODIFIED) { getLong(0) }
        else -> mediaColumn(context, uri, MediaStore.MediaColumns.DATE_MODIFIED)?.let { it * 1000 }
    }

    /** A MediaStore item's column; other providers don't have MediaStore's columns. */
    private fun mediaColumn(context: Context, uri: Uri, column: String): Long? =
        if (uri.authority != MediaStore.AUTHORITY) null else query(context, uri, column) { getLong(0) }

    // A missing row, a null or zero value, or a provider that refuses the column all read as null.
    private fun <T : Any> query(context: Context, uri: Uri, column: String, get: android.database.Cursor.() -> T): T? =
        runCatching {
            context.contentResolver.query(uri, arrayOf(column), null, null, null)?.use {
                if (it.moveToFirst() && !it.isNull(0)) it.get() else null
            }
        }.getOrNull()?.takeIf { it != 0L }
}

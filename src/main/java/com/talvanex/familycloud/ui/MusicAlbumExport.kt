/*
 * Saves an album's tracks into the shared Music folder through the system DownloadManager, then
 * reports progress until those downloads settle. saveAlbumToMusic builds a cleaned artist/album
 * folder under EXPORT_FOLDER and asks albumDownloads for downloads already known under albumUrl,
 * so a rerun reuses them instead of enqueueing duplicates. Each usable track gets a zero-padded
 * numbered file name and either a reused id or a new request carrying the session cookie. The
 * collected ids are polled every 750 ms, calling onProgress each round, until none is pending,
 * running or paused.
 */
package com.talvanex.familycloud.ui

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import java.text.Normalizer
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.serialization.json.JsonElement

private const val EXPORT_FOLDER = "famApp"
/**
 * Each match, including any control character, becomes an underscore in musicName.
 */
private val invalidMusicName = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
/**
 * Used with matches, so the whole extension must be 2 to 5 lowercase letters or digits; "MP3" is
 * rejected and that track skipped.
 */
private val musicExtension = Regex("[a-z0-9]{2,5}")

/**
 * NFC runs first so take(60) counts composed characters once; trimming runs after the cut, so "
 * AC/DC. " gives "AC_DC", and "..." falls back, e.g. to "Album".
 */
private fun musicName(label: String, fallback: String): String =
    Normalizer.normalize(label, Normalizer.Form.NFC)
        .replace(invalidMusicName, "_")
        .take(60)
        .trim { it == '.' || it.isWhitespace() }
        .ifBlank { fallback }

/**
 * Keyed by remote URI; putIfAbsent keeps the first cursor row per URI, so repeated requests for
 * one stream collapse to one entry.
 */
private fun albumDownloads(manager: DownloadManager, albumUrl: String): Map<String, ExistingDownload> {
    val downloads = mutableMapOf<String, ExistingDownload>()
    val cursor = manager.query(
        DownloadManager.Query().setFilterByStatus(
            DownloadManager.STATUS_SUCCESSFUL or DownloadManager.STATUS_RUNNING or
                DownloadManager.STATUS_PENDING or DownloadManager.STATUS_PAUSED,
        ),
    )
    cursor?.use {
        while (it.moveToNext()) {
            val remote = it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) ?: continue
            if (!remote.startsWith(albumUrl)) continue
            downloads.putIfAbsent(
                remote,
                ExistingDownload(
                    id = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)),
                    path = it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))?.let(Uri::parse)?.path,
                    status = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                ),
            )
        }
    }
    return downloads
}

suspend fun saveAlbumToMusic(
    context: Context,
    album: JsonElement,
    albumUrl: String,
    token: String,
    onProgress: (AlbumSaveProgress) -> Unit,
) {
    val manager = context.getSystemService(DownloadManager::class.java)
    val music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
    val tracks = rows(album, "tracks")
    val directory = "$EXPORT_FOLDER/${musicName(album.str("artist"), "Unknown artist")}/${musicName(album.str("title"), "Album")}"
    val existing = albumDownloads(manager!!, albumUrl)
    // At least two digits: 9 tracks give "01" to "09", 120 tracks give width 3 and "001".
    val width = maxOf(tracks.size.toString().length, 2)
    val activeIds = buildList {
        tracks.forEachIndexed { index, track ->
            coroutineContext.ensureActive()
            // Skipped tracks keep their index, so later numbers do not shift.
            val extension = track.str("fileExtension").takeIf(musicExtension::matches) ?: return@forEachIndexed
            val url = albumUrl + Uri.encode(track.str("id")) + "/stream"
            val number = (index + 1).toString().padStart(width, '0')
            val title = musicName(track.str("title"), "Track")
            val relative = "$directory/$number - $title.$extension"
            val destination = File(music, relative)
            val previous = existing[url]
            // Reuse a queued or running download, or a finished one whose file is still in place.
            val id = when {
                previous == null -> null
                // A finished download is reused only if it wrote exactly this path and that file
                // still exists.
                previous.status == DownloadManager.STATUS_SUCCESSFUL && (previous.path != destination.path || !destination.isFile) -> null
                else -> previous.id
            } ?: try {
                // A thrown RuntimeException or a negative id leaves the track out of activeIds, so
                // it is never polled or counted.
                manager.enqueue(
                    DownloadManager.Request(Uri.parse(url))
                        .addRequestHeader("Cookie", "session=$token")
                        .setTitle("$number - $title")
                        .setDescription(album.str("title"))
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, relative)
                        .apply {
                            // Explicit media scanning is requested only below Android 10.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) allowScanningByMediaScanner()
                        },
                ).takeIf { enqueued -> enqueued >= 0L }
            } catch (_: RuntimeException) {
                null
            }
            id?.let { add(it) }
        }
    }
    // Poll until no download is pending, running or paused.
    while (true) {
        var complete = 0
        var active = 0
        // With no ids the query is skipped, progress is reported once with zero complete, and the
        // loop ends.
        if (activeIds.isNotEmpty()) {
            manager.query(DownloadManager.Query().setFilterById(*activeIds.toLongArray()))?.use {
                val status = it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                while (it.moveToNext()) {
                    // Failed or other statuses count as neither complete nor active.
                    when (it.getInt(status)) {
                        DownloadManager.STATUS_PENDING,
                        DownloadManager.STATUS_RUNNING,
                        DownloadManager.STATUS_PAUSED -> active += 1
                        DownloadManager.STATUS_SUCCESSFUL -> complete += 1
                    }
                }
            }
        }
        // The total includes skipped and failed tracks, so complete can end below it.
        onProgress(AlbumSaveProgress(tracks.size, complete, active > 0))
        if (active <= 0) break
        delay(750)
    }
}

/*
 * Walks device storage breadth first to collect files, optionally limited to photo and video
 * extensions, and computes content fingerprints for them. A directory listing that fails sets the
 * partial flag instead of aborting the walk. Fingerprinting checks the recorded version before and
 * after reading, so a file edited mid-scan raises IOException.
 */
package com.talvanex.familycloud.files

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.bouncycastle.crypto.digests.Blake2bDigest

private val photoTypes = setOf("jpg", "jpeg", "png", "gif", "webp", "avif", "heic", "heif", "bmp", "tiff",
    "tif")
private val videoTypes = setOf(
    "mp4",
    "mov",
    "webm",
    "m4v",
    "3gp",
    "avi",
    "mkv",
    "mpg",
    "mpeg",
    "mts",
    "m2ts",
    "ts",
)

suspend fun devicePhotos(context: Context): Pair<List<DevicePhoto>, Boolean> =
    deviceFiles(context) { name ->
        val kind = name.substringAfterLast('.', "").lowercase()
        kind in photoTypes || kind in videoTypes
    }

suspend fun deviceFiles(
    context: Context,
    include: (String) -> Boolean = { true },
): Pair<List<DevicePhoto>, Boolean> {
    val photos = mutableListOf<DevicePhoto>()
    var partial = false
    val directories = ArrayDeque(listOf(""))
    while (directories.isNotEmpty()) {
        // Checked once per directory so a long walk can be cancelled.
        currentCoroutineContext().ensureActive()
        val current = directories.removeFirst()
        val entries = try {
            DeviceStorage.list(context, current)
        } catch (_: IOException) {
            partial = true
            continue
        }
        for (entry in entries) {
            val path = childPath(current, entry.name)
            // Hidden dot names, Android/data, Android/obb and this app's own file-trash folder are
            // skipped and never descended into.
            if (
                entry.name.startsWith(".") ||
                path in setOf("Android/data", "Android/obb") ||
                path == "Android/media/${context.packageName}/file-trash"
            ) continue
            // The include filter applies to file names only, so every directory is still walked.
            if (entry.isDir) directories += path
            else if (include(entry.name)) photos += DevicePhoto(path, entry)
        }
    }
    return photos to partial
}

suspend fun fingerprintPhoto(context: Context, photo: DevicePhoto): PhotoFingerprint {
    val file = DeviceStorage.file(context, photo.path)
    requireUnchanged(file, photo)
    return Files.newInputStream(file.toPath(), LinkOption.NOFOLLOW_LINKS).use { fingerprintPhoto(it) }
        .also { requireUnchanged(file, photo); if (it.size != photo.entry.size) throw IOException("The file changed during the scan.") }
}

private fun requireUnchanged(file: File, photo: DevicePhoto) {
    if (DeviceStorage.entry(file)?.version != photo.entry.version)
        throw IOException("The file changed during the scan.")
}

suspend fun fingerprintPhoto(input: InputStream): PhotoFingerprint {
    val digest = Blake2bDigest(512)
    val buffer = ByteArray(128 * 1024)
    var size = 0L
    while (true) {
        // Checked per 128 KiB chunk so hashing a large file can be cancelled.
        currentCoroutineContext().ensureActive()
        val bytes = input.read(buffer)
        if (bytes < 0) break
        digest.update(buffer, 0, bytes)
        size += bytes
    }
    // Keeps the first 32 of the 64 digest bytes, giving 64 hex characters.
    return PhotoFingerprint(ByteArray(digest.digestSize)
        .also { digest.doFinal(it, 0) }.take(32).joinToString("") { "%02x".format(it) }, size)
}

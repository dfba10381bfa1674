/*
 * Maps slash-separated relative paths onto external storage, gated by all-files access from API 30
 * and by write permission before that. file resolves a path one segment at a time, refusing bad
 * segments and symbolic links, then checks that the canonical result stays under the root; list
 * and newFolder both go through it. entry describes one object without following links, and scan
 * asks the media scanner to reindex a path.
 */
package com.talvanex.familycloud.files

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import com.talvanex.familycloud.core.FileEntry
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.attribute.BasicFileAttributes

object DeviceStorage {
    fun allowed(context: Context) = if (Build.VERSION.SDK_INT >= 30) {
        Environment.isExternalStorageManager()
    } else {
        context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun file(context: Context, path: String): File {
        if (!allowed(context)) throw IOException("Allow file access to open Internal storage.")

        val root = Environment.getExternalStorageDirectory().canonicalFile
        var file = root
        // An empty path resolves to the root itself; "a//b", or a leading or trailing slash,
        // yields an empty segment and is rejected.
        if (path.isNotEmpty()) {
            path.split('/').forEach {
                if (it.isEmpty() || it == "." || it == ".." || '\u0000' in it) {
                    throw IOException("That file path is invalid.")
                }
                file = File(file, it)
                // Checking each prefix refuses a link anywhere along the path, including at the
                // last segment.
                if (Files.isSymbolicLink(file.toPath())) {
                    throw IOException("That location is unavailable.")
                }
            }
        }
        // The canonical check catches what the segment checks miss; the root itself is exempt.
        if (file != root && !file.canonicalFile.toPath().startsWith(root.toPath())) {
            throw IOException("That location is outside Internal storage.")
        }
        return file
    }

    fun list(context: Context, path: String): List<FileEntry> {
        val directory = file(context, path)
        // Entries that cannot be read are dropped rather than failing the listing; a null from
        // listFiles (not a folder, or a read error) throws.
        return directory.listFiles()
            ?.mapNotNull { runCatching { entry(it) }.getOrNull() }
            ?: throw IOException("Android could not open this folder.")
    }

    fun entry(file: File): FileEntry? {
        val attributes = Files.readAttributes(
            file.toPath(),
            BasicFileAttributes::class.java,
            LinkOption.NOFOLLOW_LINKS
        )
        // Read with NOFOLLOW_LINKS, a symbolic link or special file is neither, so this returns
        // null and list skips it.
        if (!attributes.isDirectory && !attributes.isRegularFile) return null

        // The version combines filesystem identity, size and timestamps.
        return FileEntry(
            name = file.name,
            isDir = attributes.isDirectory,
            size = if (attributes.isDirectory) 0 else attributes.size(),
            mtime = attributes.lastModifiedTime().toMillis().toDouble(),
            version = listOf<Any?>(
                attributes.fileKey(), attributes.size(), attributes.lastModifiedTime(),
                attributes.creationTime()
            ).joinToString(":")
        )
    }

    fun newFolder(context: Context, path: String, name: String) {
        // The name must be a single segment, so "a/b" and ".." are refused before path resolution.
        if (name.isBlank() || name in setOf(".", "..") || '/' in name) {
            throw IOException("Enter a folder name.")
        }
        Files.createDirectory(file(context, childPath(path, name)).toPath())
    }

    fun scan(context: Context, file: File) {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}

/*
 * Keeps a Trash for device files under the app's external files folder, with one UUID-named
 * directory per item holding "path", the original relative path, and "file", the contents. move
 * copies the source to "incoming", rechecks the source, renames the copy to "file" and only then
 * deletes the original. restore copies a file back when its original path is free, and delete
 * discards an entry; both first verify the entry.
 */
package com.talvanex.familycloud.files

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

internal object DeviceTrash {
    private fun root(context: Context) =
        File(context.getExternalFilesDir(null) ?: throw IOException("Internal storage is unavailable."), "file-trash")

    fun move(context: Context, item: DevicePhoto) {
        val source = checkedDeviceFile(context, item)
        val directory = File(root(context), UUID.randomUUID().toString())
        if (!directory.mkdirs()) throw IOException("Could not create a Trash entry.")
        try {
            File(directory, "path").writeText(item.path)
            val incoming = File(directory, "incoming")
            source.copyExclusive(incoming)
            // Confirm the exact source identity before it becomes the Trash-owned copy.
            checkedDeviceFile(context, item)
            // ATOMIC_MOVE within one folder makes "file" appear whole or not at all, so list never
            // shows a partial copy.
            Files.move(incoming.toPath(), File(directory, "file").toPath(), StandardCopyOption.ATOMIC_MOVE)
            // The original is deleted only after the copy is published; if the delete fails, the
            // catch keeps the entry, leaving two copies.
            Files.delete(source.toPath())
        } catch (error: Exception) {
            // After publication, deleting the Trash entry could remove the only recoverable copy.
            if (!File(directory, "file").exists()) directory.deleteRecursively()
            throw error
        }
        DeviceStorage.scan(context, source)
    }

    /**
     * With no root the list is empty, and unfinished moves that lack "file" are skipped.
     */
    fun list(context: Context): List<DeviceTrashItem> = (root(context).listFiles() ?: emptyArray())
        .mapNotNull { directory ->
            val file = File(directory, "file")
            val path = File(directory, "path")
            if (!file.isFile || !path.isFile) return@mapNotNull null
            DeviceTrashItem(directory.name, path.readText(), file.length())
        }
        .sortedBy { it.path }

    fun restore(context: Context, item: DeviceTrashItem) {
        val directory = checkedDirectory(context, item)
        val destination = DeviceStorage.file(context, item.path)
        // An existing file is never overwritten; CREATE_NEW in copyExclusive also fails if one
        // appears in the meantime.
        if (destination.exists()) throw IOException("A file already exists at the original location.")
        destination.parentFile?.takeIf { it.isDirectory || it.mkdirs() }
            ?: throw IOException("The original folder is unavailable.")

        File(directory, "file").copyExclusive(destination)
        // The Trash copy is removed only after the restored copy is written, so a failed copy
        // leaves the entry intact.
        Files.delete(File(directory, "file").toPath())
        directory.deleteRecursively()
        DeviceStorage.scan(context, destination)
    }

    fun delete(context: Context, item: DeviceTrashItem) {
        val directory = checkedDirectory(context, item)
        Files.delete(File(directory, "file").toPath())
        directory.deleteRecursively()
    }

    private fun checkedDirectory(context: Context, item: DeviceTrashItem): File {
        // A non-UUID id throws IllegalArgumentException, and rebuilding the name from the parsed
        // value keeps an id such as "../x" from leaving the Trash root.
        val id = UUID.fromString(item.id).toString()
        val directory = File(root(context), id)
        if (File(directory, "path").readText() != item.path) {
            throw IOException("The Trash entry changed.")
        }
        return directory
    }

    private fun File.copyExclusive(destination: File) {
        // Set once the destination exists, so only a file this call created is removed on failure.
        var created = false
        try {
            val modified = Files.getLastModifiedTime(toPath(), LinkOption.NOFOLLOW_LINKS)
            Files.newInputStream(toPath(), LinkOption.NOFOLLOW_LINKS).use { input ->
                FileChannel.open(destination.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { channel ->
                    created = true
                    input.copyTo(Channels.newOutputStream(channel))
                    Files.setLastModifiedTime(destination.toPath(), modified)
                    // force(true) writes data and metadata to storage before returning, so callers
                    // delete a source only after its copy is on disk.
                    channel.force(true)
                }
            }
        } catch (error: Exception) {
            // If CREATE_NEW fails because the destination already exists, created stays false, so
            // that file is kept.
            if (created) Files.deleteIfExists(destination.toPath())
            throw error
        }
    }
}

/*
 * Copies or moves a file or folder tree between device storage and Cloudbox spaces, re-reading
 * each source entry and failing if its version no longer matches the one first seen. A move within
 * the device is a single filesystem rename. Every other transfer copies recursively, records each
 * copied source, re-verifies them all, and then deletes them, children before their folders.
 * Device targets are written through a synced temporary file that is renamed into place, while
 * Cloudbox targets are uploaded in resumable chunks and confirmed through a sync result lookup.
 * checkActive runs before each disk or network step.
 */
package com.talvanex.familycloud.files

import android.content.Context
import android.net.Uri
import com.talvanex.familycloud.core.FamilyCloudApi
import com.talvanex.familycloud.core.FileEntry
import com.talvanex.familycloud.core.TusClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.text.Normalizer

/** Streams copy and move operations through bounded buffers across local and Cloudbox storage. */
internal class LocationTransfer(
    private val context: Context,
    private val api: FamilyCloudApi,
    private val checkActive: () -> Unit,
    private val progress: (name: String, done: Long, total: Long) -> Unit,
) {
    /** A folder must never be copied or moved into itself or one of its descendants. */
    fun transfer(source: FileLocation, target: FileLocation, version: String?, move: Boolean) {
        // The trailing slash keeps siblings apart: with source "a/b", the target "a/b/c" is
        // rejected, but "a/bc" is allowed.
        if (source.space == target.space && (source == target || target.path.startsWith("${source.path}/"))) {
            throw IOException("Choose a folder outside the selected folder.")
        }
        val entry = current(source, version)
        // Only a move where both ends are on the device takes the rename path; any move that
        // involves Cloudbox copies first and deletes afterwards.
        if (move && source.onDevice && target.onDevice) {
            val name = availableName(entry.name, entry.isDir, list(target))
            checkActive()
            // The source is read again with the version just seen, so a change made while the
            // target was being listed stops the rename.
            current(source, entry.version)
            val from = deviceFile(source)
            val to = deviceFile(target.child(name))
            Files.move(from.toPath(), to.toPath())
            if (!entry.isDir) { DeviceStorage.scan(context, from); DeviceStorage.scan(context, to) }
            return
        }
        val copied = mutableListOf<Pair<FileLocation, FileEntry>>()
        copy(source, entry, target, copied)
        if (!move) return
        // Every copied source is checked before anything is deleted, so one changed file stops the
        // move before any source is removed.
        copied.forEach { current(it.first, it.second.version) }
        // Folders are recorded before their children, so reversing the list deletes the children
        // first and leaves each folder empty when its turn comes.
        copied.asReversed().forEach { (location, entry) -> remove(location, entry) }
    }

    private fun list(location: FileLocation): List<FileEntry> {
        checkActive()
        return if (location.onDevice) DeviceStorage.list(context, location.path)
        else api.list(location.space, location.path).entries
    }

    private fun current(location: FileLocation, version: String?): FileEntry {
        checkActive()
        val entry = if (location.onDevice) DeviceStorage.entry(deviceFile(location))
        else list(location.parent).firstOrNull { it.name == location.name }
        if (entry == null || version != null && entry.version != version)
            throw IOException("“${location.name}” changed or is missing. Refresh and select it again.")
        return entry
    }

    private fun copy(
        source: FileLocation,
        entry: FileEntry,
        target: FileLocation,
        copied: MutableList<Pair<FileLocation, FileEntry>>,
    ) {
        checkActive()
        val targetEntries = list(target)
        // Only names sent to Cloudbox are converted to NFC; device names stay as they are.
        val requested = if (target.onDevice) entry.name else
            Normalizer.normalize(entry.name, Normalizer.Form.NFC)
        if (entry.isDir) {
            val destination = target.child(availableName(requested, true, targetEntries))
            val children = list(source)
            if (destination.onDevice) DeviceStorage.newFolder(context, target.path, destination.name)
            else mutate("mkdir", destination, "absent")
            // The folder is recorded before recursing, which is the order that the reversed
            // deletion in transfer relies on.
            copied += source to entry
            children.forEach { child -> copy(source.child(child.name), child, destination, copied) }
            return
        }
        progress(entry.name, 0, entry.size)
        if (target.onDevice) {
            downloadToDevice(source, entry, target.child(availableName(requested, false, targetEntries)))
        } else {
            val sameSize = targetEntries.firstOrNull {
                !it.isDir && it.name == requested && it.size == entry.size
            }
            // A file with identical content already at the target is kept instead of uploaded again.
            if (sameSize == null ||
                deviceFile(source).inputStream().use { hash(it) } != cloudInput(target.child(requested)) { hash(it) } ||
                current(target.child(requested), sameSize.version).size != entry.size
            ) {
                val destination = target.child(availableName(requested, false, targetEntries))
                upload(source, entry, destination)
            }
        }
        // The source is checked again after copying, so a file edited during the copy fails the
        // transfer instead of being recorded.
        current(source, entry.version)
        copied += source to entry
    }

    private fun downloadToDevice(source: FileLocation, entry: FileEntry, target: FileLocation) {
        // The temporary file sits in the target folder so that the final move stays on one
        // filesystem; the finally block removes it if the move never happened.
        val final = deviceFile(target); val temp = File.createTempFile(".famapp-", ".part", final.parentFile!!)
        try {
            val output = FileOutputStream(temp)
            output.use {
                if (source.onDevice) deviceFile(source).inputStream().use { input -> stream(input, it, entry) }
                else cloudInput(source) { input -> stream(input, it, entry) }
                // Syncing puts the bytes on disk before the rename makes the file visible under
                // its final name.
                it.fd.sync()
            }
            // The source is re-verified before the rename, so a changed source never replaces the
            // temporary file's final name.
            current(source, entry.version)
            checkActive()
            Files.move(temp.toPath(), final.toPath())
            DeviceStorage.scan(context, final)
        } finally { temp.delete() }
    }

    private fun upload(source: FileLocation, entry: FileEntry, destination: FileLocation) {
        val tus = TusClient(api); val file = deviceFile(source)
        // The upload carries ifVersion "absent", the same condition mutate sends when it creates a
        // folder.
        val created = tus.create(destination.name, destination.space, destination.parent.path, entry.size, mapOf("ifVersion" to "absent"))
        // The last path segment of the upload location identifies the result that committed later
        // looks up.
        val identifier = created.relativeLocation.substringAfterLast('/'); var offset = 0L
        try {
            while (offset < entry.size) {
                checkActive()
                val sent = tus.patch(created.relativeLocation, offset, entry.size) { file.inputStream() }
                // The confirmed offset must advance and stay within the size: with size 100 and
                // offset 40, a reply of 40 or 120 fails.
                if (sent <= offset || sent > entry.size) throw IOException("Cloudbox did not confirm the transfer.")
                progress(entry.name, sent, entry.size); offset = sent
            }
        } catch (error: IOException) { if (committed(destination, identifier)) return; throw error }
        if (!committed(destination, identifier)) throw IOException("Cloudbox did not confirm the transfer.")
    }

    private fun committed(destination: FileLocation, identifier: String): Boolean {
        checkActive()
        // Any request failure or a reply that is not a JSON object counts as not committed.
        val body = runCatching { api.requestJson("GET", "/api/sync/result/$identifier").jsonObject }.getOrNull() ?: return false
        val version = body["version"]?.jsonPrimitive?.content ?: return false
        // The result must name this space and path, and the file listed there must carry the
        // reported version.
        return body["space"]?.jsonPrimitive?.content == destination.space &&
            body["path"]?.jsonPrimitive?.content == destination.path &&
            current(destination, version).version == version
    }

    private fun remove(source: FileLocation, entry: FileEntry) {
        // Only files are held to their recorded version; a folder only has to still exist.
        var latest = current(source, if (entry.isDir) null else entry.version)
        // A folder that gained entries after it was copied is kept rather than deleted with its
        // contents.
        if (latest.isDir && list(source).isNotEmpty()) throw IOException(
            "“${latest.name}” contains new files. The folder was kept.")
        checkActive()
        if (source.onDevice) {
            val file = deviceFile(source)
            Files.delete(file.toPath())
            if (!latest.isDir) DeviceStorage.scan(context, file)
        } else mutate("delete", source, latest.version ?: throw IOException(
            "Cloudbox could not confirm the file version."))
    }

    private fun mutate(action: String, location: FileLocation, version: String) {
        checkActive()
        api.requestJson("POST", "/api/sync/mutate", buildJsonObject {
            put("action", action); put("space", location.space)
            put("path", location.path); put("ifVersion", version)
        })
    }

    private fun <T> cloudInput(location: FileLocation, block: (InputStream) -> T): T {
        checkActive()
        // Space and path are URL-encoded so that slashes and spaces reach the server as query
        // values.
        val url = api.baseUrl + "/api/files/download?space=${Uri.encode(location.space)}&path=${Uri.encode(location.path)}"
        api.http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Cloudbox could not read “${location.name}”.")
            return response.body!!.byteStream().use(block)
        }
    }

    private fun stream(input: InputStream, output: OutputStream, entry: FileEntry) {
        val buffer = ByteArray(64 * 1024); var done = 0L
        while (true) {
            checkActive()
            val read = input.read(buffer)
            if (read < 0) break
            // The count is checked on every read, so a source that grew fails before the extra
            // bytes are written.
            done += read; if (done > entry.size) throw IOException("The file changed during the transfer.")
            output.write(buffer, 0, read); progress(entry.name, done, entry.size)
        }
        // A source that ended early fails here, because the byte count falls short of the expected
        // size.
        if (done != entry.size) throw IOException("The file changed during the transfer.")
    }

    /** Hex-encoded SHA-256 of the whole stream. */
    private fun hash(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(64 * 1024)
        while (true) {
            checkActive()
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun deviceFile(location: FileLocation) = DeviceStorage.file(context, location.path)

    private fun availableName(name: String, directory: Boolean, entries: List<FileEntry>): String {
        // Names are compared in NFC, so composed and decomposed spellings of the same name count
        // as a clash.
        val used = entries.map { Normalizer.normalize(it.name, Normalizer.Form.NFC) }.toHashSet()
        if (Normalizer.normalize(name, Normalizer.Form.NFC) !in used) return name
        val dot = if (directory) -1 else name.lastIndexOf('.')
        // For files the extension is split off at the last dot, unless the dot comes first:
        // "photo.jpg" becomes "photo (2).jpg", while ".hidden" becomes ".hidden (2)".
        val base = if (dot > 0) name.substring(0, dot) else name
        val extension = if (dot > 0) name.substring(dot) else ""
        // Counting starts at 2 and returns the first free name; with "a.txt" and "a (2).txt"
        // taken, the result is "a (3).txt".
        return generateSequence(2) { it + 1 }.map { "$base ($it)$extension" }.first {
            Normalizer.normalize(it, Normalizer.Form.NFC) !in used
        }
    }

}
